/*
 * Wraps Google Mobile Ads full-screen ads behind the FullScreenAdapter contract. load requests a
 * rewarded interstitial when the configured unit id equals AD_UNIT_ID and a plain interstitial
 * otherwise; the matching load callback then stores the ad with a load timestamp and notifies the
 * listener. isReady accepts either stored ad only while TkMobUtils.isWithin3Hours passes for its
 * timestamp, and show prefers the rewarded ad. Both ad kinds share one FullScreenContentCallback,
 * which drives the isShowing and clickable flags and forwards open, close and click events to the
 * listener from the latest accepted load.
 */
package com.pririvan.tkmob.adsource.admob;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.Date;

public class AdmobInterstitial extends FullScreenAdapter {


    // This unit id is loaded as a rewarded interstitial instead of a plain interstitial
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Set by each accepted load call and cleared by release; every callback checks it for null
     * before forwarding.
     */
    private InterstitialAdCallback listener;

    private InterstitialAd interstitialAd;
    private RewardedInterstitialAd rewardedAd;

    private volatile boolean isShowing = false;
    private volatile boolean isLoading = false;
    /**
     * Milliseconds from Date.getTime taken when each ad kind finished loading; isReady passes them
     * to TkMobUtils.isWithin3Hours.
     */
    private long rewardedLoadTime;
    private long interstitialLoadTime;
    /**
     * Armed when an ad opens and consumed by the first forwarded click, so each opening reports at
     * most one click.
     */
    private boolean clickable = false;

    private final InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

            Logger.debug("Admob, Interstitial onLoadAd");

            // Clearing isLoading lets the next load call through, and clearing clickable keeps a
            // click flag from a previous showing from carrying over.
            isLoading =false;
            isShowing = false;
            clickable = false;

            AdmobInterstitial.this.interstitialAd = interstitialAd;
            interstitialLoadTime = (new Date()).getTime();
            if (listener != null) {
                listener.onLoadSuccess(AdmobConfig.platformName);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            Logger.warn("Admob, Interstitial onAdFailedToLoad: " + loadAdError.getMessage());

            isLoading = false;
            isShowing = false;
            clickable = false;

            if (listener != null) {
                listener.onLoadFailed(AdmobConfig.platformName,loadAdError.getMessage());
            }
        }
    };

    private final RewardedInterstitialAdLoadCallback rewardedLoadCallback = new RewardedInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {

            Logger.debug("Admob, Interstitial onLoadAd");

            isLoading =false;
            isShowing = false;
            clickable = false;

            rewardedLoadTime = (new Date()).getTime();

            rewardedAd = rewardedInterstitialAd;
            if (listener != null) {
                listener.onLoadSuccess(AdmobConfig.platformName);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            Logger.warn("Admob, Interstitial onAdFailedToLoad: " + loadAdError.getMessage());

            isLoading = false;
            isShowing = false;
            clickable = false;

            if (listener != null) {
                listener.onLoadFailed(AdmobConfig.platformName,loadAdError.getMessage());
            }
        }

    };

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.debug("Admob, Interstitial onAdClosed");

            isShowing = false;
            // Dropping the interstitial after close makes isReady false, so the next load call is
            // no longer skipped.
            interstitialAd = null;
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            Logger.warn("Admob, Interstitial onAdFailedToShowFullScreenContent: " + adError.getMessage());

            isShowing = false;
            clickable = false;
            // A failed show is reported to the listener as a close, so the caller gets the same
            // end event either way.
            interstitialAd = null;
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug("Admob, Interstitial onAdOpened");

            isShowing = true;
            clickable = true;

            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdClicked() {

            // Clicks are matched against the stored interstitial's mediation adapter; with no
            // interstitial stored, as after a rewarded show clears both references, the click is
            // not forwarded.
            if (interstitialAd == null) {
                return;
            }

            interstitialAd.getResponseInfo();
            String info = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            // Clicks are only reported for these mediation adapters
            if (!TextUtils.equals("com.google.ads.mediation.admob.AdMobAdapter", info) && !TextUtils.equals("com.google.ads.mediation.admob.FaceBookAdapter", info)) {
                return;
            }

            if (listener != null && clickable) {
                clickable = false;
                listener.onAdClicked();
            }

        }
    };


    @Override
    public void release() {

        listener = null;
        interstitialAd = null;
        rewardedAd = null;
    }

    @Override
    public boolean isReady() {

        // A stored ad counts only while its own load time passes the three-hour check; an older ad
        // is ignored, so load will request a new one.
        return (rewardedAd != null && TkMobUtils.isWithin3Hours(rewardedLoadTime))
                || (interstitialAd != null && TkMobUtils.isWithin3Hours(interstitialLoadTime));
    }


    @Override
    public boolean isLoading() {

        return isLoading;
    }

    @Override
    public boolean isLoaded() {
        // Returns the showing flag rather than whether an ad is stored; it turns true only in
        // onAdShowedFullScreenContent.
        return isShowing;
    }

    @Override
    public boolean show(Activity activity) {

        if (!isReady()) {
            Logger.warn("Admob, InterstitialAd is not loaded");
            return false;
        }

        // The rewarded ad wins when both exist; it is shown with a no-op reward handler and both
        // references are cleared at once, so isReady turns false immediately.
        if (rewardedAd != null) {

            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.show(activity, rewardItem -> onUserEarnedReward(rewardItem));
            rewardedAd = null;
            interstitialAd = null;
        } else {

            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            // Here the interstitial reference is kept until the content callback reports dismissal
            // or a failed show.
            SpecialsBridge.interstitialAdShow(interstitialAd, activity);

        }

        return true;
    }

    private static void onUserEarnedReward(RewardItem item) {

    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle params) {

        // Load is skipped while a fresh ad is stored or a request is in flight, and in those cases
        // the new listener is not stored.
        if (isReady()) {
            Logger.warn(" Admob, Interstitial is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn(" Admob, Interstitial is loading");
            return;
        }
        this.listener = listener;

        isShowing = false;
        isLoading = true;

        String unitId = AdmobConfig.getUnitId(params);
        // For example, params whose unit id equals AD_UNIT_ID request a RewardedInterstitialAd and
        // set rewardedLoadTime on success; any other id requests an InterstitialAd and sets
        // interstitialLoadTime.
        if (TextUtils.equals(unitId, AD_UNIT_ID)) {

            RewardedInterstitialAd.load(context, unitId,
                    new AdRequest.Builder().build(),
                    rewardedLoadCallback);

        } else {

            InterstitialAd.load(context, unitId,
                    new AdRequest.Builder().build(),
                    interstitialLoadCallback);
        }


    }

}
