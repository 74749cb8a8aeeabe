package com.briletix.adfalcon.android.sdk.video.reward;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

/*
 * Stand-in for AdFalcon's rewarded-video listener, with the events the app's adapter handles.
 */
public interface ADFRewardedVideoListener {

    void onRewardedVideoAdLoaded(ADFRewardedVideoAd ad);

    void onRewardedVideoAdFailedToLoad(AdErrorCode errorCode, String message);

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewarded(String type, int amount);

    void onRewardedVideoEnded();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToOpen(AdErrorCode errorCode, String message);

    void onRewardedVideoAdLeftApplication();
}
