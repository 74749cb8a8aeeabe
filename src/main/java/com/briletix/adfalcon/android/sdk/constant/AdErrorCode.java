package com.briletix.adfalcon.android.sdk.constant;

/*
 * Enum representing the ad error codes
 */
public enum AdErrorCode {
	/**
	 * Declaration order fixes ordinal values, so add new codes at the end.
	 */
	NONE,

    GENERIC_SDK_ERROR,
	
	/**
	 * 
	 * Internal error (unknown reason)
	 * 
	 */
    INTERNAL_SERVER_ERROR,
    
    /**
	 * 
	 * Network connectivity related error
	 * 
	 */
    COMMUNICATION_ERROR,
    
    /* No available ad for these params
     * 
     */
    NO_AVAILABLE_AD,
    
    
    INVALID_PARAM,
    
    MISSING_PARAM,

    INTERSTITIAL_ALREADY_SHOWN;
	
}
