/*
 * Fixed ad-format constants: the constructor is private, so only the seven instances below exist
 * and they can be compared with ==. Each carries the name string that getName and toString return.
 */
package com.pririvan.tkmob.core;

import androidx.annotation.NonNull;

/**
 * 广告类型
 */
public class AdFormat {

    public static final AdFormat NATIVE = new AdFormat("native");
    public static final AdFormat APP_WALL_NATIVE = new AdFormat("app_wall_native");
    public static final AdFormat BID_NATIVE = new AdFormat("Bid_native");

    public static final AdFormat INTERSTITIAL = new AdFormat("interstitial");
    public static final AdFormat MESSAGE_INTERSTITIAL = new AdFormat("message_interstitial");

    public static final AdFormat REWARD = new AdFormat("reward");

    public static final AdFormat BANNER = new AdFormat("banner");

    private final String name;

    private AdFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the bare name, so logging or string joins show, for example, "reward" for
        // REWARD.
        return getName();
    }
}
