// Stand-in for AdFalcon's interstitial listener (an entry class the tree's AdFalcon sources lack).
package com.briletix.adfalcon.android.sdk;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

public interface AdFalconInterstitialListener {
    void onLoadAd(AdFalconInterstitial ad);

    void onError(AdFalconInterstitial ad, AdErrorCode errorCode, String message);

    void onPresentAdScreen(AdFalconInterstitial ad);

    void onDismissAdScreen(AdFalconInterstitial ad);

    void onLeaveApplication();
}
