// Stand-in for AdFalcon's rewarded-video listener (an entry class the tree's AdFalcon sources lack).
package com.briletix.adfalcon.android.sdk.video.reward;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

public interface AdFalconRewardedVideoListener {
    void onRewardedVideoAdFailedToLoad(AdErrorCode errorCode, String message);

    void onRewardedVideoAdLoaded(AdFalconRewardedVideo ad);

    void onRewardedVideoStarted();

    void onRewarded(String type, int amount);

    void onRewardedVideoAdClosed();

    void onRewardedVideoEnded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdFailedToOpen(AdErrorCode errorCode, String message);

    void onRewardedVideoAdLeftApplication();
}
