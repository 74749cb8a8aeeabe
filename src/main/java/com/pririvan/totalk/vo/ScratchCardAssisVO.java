package com.pririvan.totalk.vo;

/**
 * The scratch-card share setting (/activity/scratchCard/getConfig): how many draws unlock sharing.
 */
public class ScratchCardAssisVO {
    private int threshold;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
