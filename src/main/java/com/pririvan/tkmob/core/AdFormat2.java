package com.pririvan.tkmob.core;

import androidx.annotation.NonNull;

/**
 * 广告类型
 */
public class AdFormat2 {

    /**
     * The constructor is private, so these seven constants are the only instances and can be
     * compared by reference. getName is the value AdReporter sends as adFormat.
     */
    public static final AdFormat2 NATIVE = new AdFormat2("native");
    public static final AdFormat2 APP_WALL_NATIVE = new AdFormat2("app_wall_native");
    public static final AdFormat2 BID_NATIVE = new AdFormat2("Bid_native");

    public static final AdFormat2 INTERSTITIAL = new AdFormat2("interstitial");
    public static final AdFormat2 MESSAGE_INTERSTITIAL = new AdFormat2("message_interstitial");

    public static final AdFormat2 REWARD = new AdFormat2("reward");

    public static final AdFormat2 BANNER = new AdFormat2("banner");

    private final String name;

    private AdFormat2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    @NonNull
    public String toString() {
        return getName();
    }
}
