// Stand-in for AdFalcon's rewarded video (an entry class the tree's AdFalcon sources lack): a placeholder
// shown in the stand-in ad screen; watched to its end (closed after it was shown), it rewards.
package com.briletix.adfalcon.android.sdk.video.reward;

import android.app.Activity;
import android.content.Context;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

import standin.ads.AdStandIn;

public class AdFalconRewardedVideo {
    private final Context context;
    private AdFalconRewardedVideoListener listener;
    private boolean loaded;

    public AdFalconRewardedVideo(Context context) {
        this.context = context;
    }

    public void setListener(AdFalconRewardedVideoListener listener) {
        this.listener = listener;
    }

    public void loadAd(String unitId, Object targeting) {
        AdStandIn.load(() -> {
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded(this);
        }, () -> {
            if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdErrorCode.NO_AVAILABLE_AD, AdStandIn.NO_FILL);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showAd(Activity activity) {
        if (!loaded) {
            if (listener != null) AdStandIn.post(() -> listener.onRewardedVideoAdFailedToOpen(AdErrorCode.GENERIC_SDK_ERROR, "no ad to show"));
            return;
        }
        loaded = false;
        AdStandIn.show(activity, new AdStandIn.FullScreen() {
            public void onShown() {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
            }

            public void onClicked() {
                if (listener != null) listener.onRewardedVideoAdLeftApplication();
            }

            public void onClosed(boolean completed) {
                if (listener == null) return;
                if (completed) {
                    listener.onRewardedVideoEnded();
                    listener.onRewarded("coins", 1);
                }
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
