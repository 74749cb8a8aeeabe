package com.briletix.adfalcon.android.sdk.constant;

/*
 * Enum representing the ad placements
 */
public enum AdPlacement {
	/**
	 * Declaration order fixes ordinal values, so append new placements last.
	 */
	INLINE,
	INTERSTITIAL
}
