package com.briletix.adfalcon.android.sdk.constant;

/*
 * Enum representing the banner ad size
 */
public enum AdUnitSize {
	/**
	 * setAdUnitSize maps each value to an R_AS code; AUTO sends none.
	 */
	AD_UNIT_AUTO_BANNER,
	AD_UNIT_320x50,
	AD_UNIT_300x250,
	AD_UNIT_468x60,
	AD_UNIT_728x90,
	AD_UNIT_120x600
}
