package com.briletix.adfalcon.android.sdk.constant;

/**
 * Declaration of the possible states for the ADFView.
 *
 */
public enum AdViewState {
	/**
	 * The ad has not been shown yet.
	 */
	LOADING,
	
	/**
	 * The ad is shown in its default state.
	 */
	DEFAULT,
	
	/**
	 * The ad has been resized.
	 */
	RESIZED,
	
	/**
	 * The ad has been expanded.
	 */
	EXPANDED,
	
	/**
	 * The ad is not shown, but still loaded.
	 */
	HIDDEN
}
