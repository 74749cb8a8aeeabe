// Stand-in support for Google Mobile Ads: what the full-screen formats (app-open, interstitial, rewarded,
// rewarded interstitial) share: a load that fills with a placeholder, and a show in the stand-in ad screen
// (AdActivity) that reports shown, impression, click, the reward (when watched to its end) and dismissal.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.rewarded.RewardItem;

import standin.ads.AdStandIn;

public abstract class StandInFullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public interface Loaded<T> {
        void onLoaded(T ad);

        void onFailed(LoadAdError error);
    }

    protected static <T> void load(T ad, Loaded<T> callback) {
        AdStandIn.load(() -> callback.onLoaded(ad), () -> callback.onFailed(LoadAdError.noFill()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    protected void showAd(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            if (callback != null) AdStandIn.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.")));
            return;
        }
        shown = true;
        Context context = activity;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                if (callback == null) return;
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }

            public void onClicked() {
                if (callback != null) callback.onAdClicked();
            }

            public void onClosed(boolean completed) {
                if (completed && rewardListener != null) {
                    rewardListener.onUserEarnedReward(new RewardItem() {
                        public int getAmount() {
                            return 1;
                        }

                        public String getType() {
                            return "coins";
                        }
                    });
                }
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
