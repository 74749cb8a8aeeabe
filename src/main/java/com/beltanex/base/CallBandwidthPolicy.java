/*
 * Lazily created singleton that prepares outgoing call parameters from its mode field: video is
 * turned off either way, and audio bandwidth is set to 40 when mode is 2 or to 0 otherwise.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;

public class CallBandwidthPolicy {
    private static CallBandwidthPolicy instance;
    private int mode = 0;

    private CallBandwidthPolicy() {
    }

    public static final synchronized CallBandwidthPolicy getInstance() {
        if (instance == null) {
            instance = new CallBandwidthPolicy();
        }
        return instance;
    }

    /**
     * Null params are ignored, and the core argument is not read.
     */
    public void applyToParams(FYSipCore lc, FYSipCallParams params) {
        if (params != null) {
            if (!isDefaultMode()) {
                params.setVideoEnabled(false);
                params.setAudioBandwidth(40);
            } else {
                params.setVideoEnabled(false);
                params.setAudioBandwidth(0);
            }
        }
    }

    public boolean isDefaultMode() {
        return mode != 2;
    }
}
