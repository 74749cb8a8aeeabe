// Stand-in for AppLovin MAX's MaxRewardedAd: one rewarded ad per unit, a placeholder shown in the stand-in
// ad screen; watched to the end (closed after it was shown) it rewards.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();
    private final StandInMaxAd.FullScreen ad;

    private MaxRewardedAd(String unitId, Activity activity) {
        ad = new StandInMaxAd.FullScreen(unitId, activity);
    }

    public static synchronized MaxRewardedAd getInstance(String unitId, Activity activity) {
        MaxRewardedAd rewardedAd = INSTANCES.get(unitId);
        if (rewardedAd == null) {
            rewardedAd = new MaxRewardedAd(unitId, activity);
            INSTANCES.put(unitId, rewardedAd);
        }
        return rewardedAd;
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.load();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void showAd() {
        ad.show();
    }

    public void destroy() {
        ad.listener = null;
        ad.loaded = null;
        synchronized (MaxRewardedAd.class) {
            INSTANCES.values().remove(this);
        }
    }
}
