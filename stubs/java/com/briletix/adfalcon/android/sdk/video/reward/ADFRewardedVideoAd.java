package com.briletix.adfalcon.android.sdk.video.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briletix.adfalcon.android.sdk.ADFActivity;
import com.briletix.adfalcon.android.sdk.ADFAd;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

import java.util.Map;

/*
 * Stand-in for AdFalcon's rewarded-video entry class (the tree holds AdFalcon's VAST internals but
 * not this class; the ad service can't be had). A load with an ad unit id fills with a placeholder
 * video, shown once in ADFActivity; closing it plays it to its end, which earns the reward. The
 * listener hears of each step on the main looper.
 */
public class ADFRewardedVideoAd implements ADFAd {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private ADFRewardedVideoListener listener;
    private boolean loaded;
    private boolean shown;

    public ADFRewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setListener(ADFRewardedVideoListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, Map<String, String> params) {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdErrorCode.MISSING_PARAM, "Missing ad unit id");
                }
                return;
            }
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded(this);
            }
        });
    }

    public boolean isLoaded() {
        return loaded && !shown;
    }

    public void show(Activity activity) {
        if (!isLoaded()) {
            MAIN.post(() -> {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToOpen(AdErrorCode.INTERSTITIAL_ALREADY_SHOWN,
                            "Rewarded video is not loaded or was already shown");
                }
            });
            return;
        }
        shown = true;
        ADFActivity.start(activity != null ? activity : context, new ADFActivity.Session() {
            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onRewardedVideoEnded();
                    listener.onRewarded("reward", 1);
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }
}
