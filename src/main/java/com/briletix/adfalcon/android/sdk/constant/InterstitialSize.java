package com.briletix.adfalcon.android.sdk.constant;

/*
 * Enum representing the interstitial ad size
 */
public enum InterstitialSize {
	/**
	 * setInterstitialSize sends R_AS 13 for this value and for null.
	 */
	AD_UNIT_AUTO_INTERSTITIAL_SIZE,
	AD_UNIT_300x250,
	AD_UNIT_320x480,
	AD_UNIT_1024x768
}
