package com.briletix.adfalcon.android.sdk;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

/*
 * Stand-in for AdFalcon's interstitial listener, with the events the app's adapter handles.
 */
public interface ADFListener {

    void onLoadAd(ADFAd ad);

    void onError(ADFAd ad, AdErrorCode errorCode, String message);

    void onPresentAdScreen(ADFAd ad);

    void onDismissAdScreen(ADFAd ad);

    void onLeaveApplication();
}
