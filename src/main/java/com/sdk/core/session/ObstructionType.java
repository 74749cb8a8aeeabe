package com.sdk.core.session;

/**
 * <div class="OMSDK_JAVADOC"><p>The type of friendly obstruction that is present.</p></div>
 */
public enum ObstructionType {
    /**
     * Stored with each friendly obstruction in its TrackedView, next to the optional reason.
     */
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
