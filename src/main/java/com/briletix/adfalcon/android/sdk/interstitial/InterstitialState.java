/*
 * Lifecycle of an interstitial ad as a state machine: one method per event, each given the
 * controller and the ad.
 */
package com.briletix.adfalcon.android.sdk.interstitial;

import com.briletix.adfalcon.android.sdk.InterstitialAd2;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

/**
 * Implementations either handle an event, often by installing the next state on the controller, or
 * throw to reject an event their state does not allow.
 */
public interface InterstitialState {

    public void onError(InterstitialController controller, InterstitialAd2 ad, AdErrorCode errorCode, String msg) throws Exception;

    public void onLoad(InterstitialController controller, InterstitialAd2 ad) throws Exception;

    public void onPresent(InterstitialController controller, InterstitialAd2 ad) throws Exception;

    public void onLeaveApplication(InterstitialController controller, InterstitialAd2 ad) throws Exception;

    public void onDismiss(InterstitialController controller, InterstitialAd2 ad) throws Exception;
}
