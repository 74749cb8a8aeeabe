// Stand-in for Google Mobile Ads' RewardedInterstitialAd.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedInterstitialAd extends StandInFullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        load(new RewardedInterstitialAd(), new Loaded<RewardedInterstitialAd>() {
            public void onLoaded(RewardedInterstitialAd ad) {
                callback.onAdLoaded(ad);
            }

            public void onFailed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    /**
     * The reward here is always 1 "coins"; real ads pay what their unit defines.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showAd(activity, listener);
    }
}
