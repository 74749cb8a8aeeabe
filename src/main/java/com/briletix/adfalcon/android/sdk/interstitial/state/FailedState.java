/*
 * State of an interstitial whose load failed. onError fills in a default code and message,
 * detaches the ad view's callback, reports the error and moves the controller to FinishedState;
 * every other event throws an Exception saying a failed ad can't be processed.
 */
package com.briletix.adfalcon.android.sdk.interstitial.state;

import com.briletix.adfalcon.android.sdk.InterstitialAd2;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.interstitial.InterstitialController;
import com.briletix.adfalcon.android.sdk.interstitial.InterstitialState;

public class FailedState implements InterstitialState {

    @Override
    public void onError(InterstitialController controller, InterstitialAd2 ad,
                        AdErrorCode errorCode, String msg) throws Exception {
        // A null code is reported as GENERIC_SDK_ERROR, so the listener never receives a null
        // code.
        if (errorCode == null) {
            errorCode = AdErrorCode.GENERIC_SDK_ERROR;
        }
        // Blank text counts as missing: a message of three spaces trims to empty and is replaced,
        // as is null.
        if (msg == null || msg.trim().isEmpty()) {
            msg = "Error while loading ad";
        }

        // The callback is detached before the listener is told.
        if (controller.getAdView().getCallback() != null) {
            controller.getAdView().setCallback(null);
        }
        // Nothing is reported when ad is null or not an InterstitialAd2, yet the state still
        // advances below.
        controller.getEventDispatcher().notifyError(ad, errorCode, msg);
        controller.setState(new FinishedState());
    }

    @Override
    public void onLoad(InterstitialController controller, InterstitialAd2 ad)
            throws Exception {
        throw new Exception("Can't process failed ad");

    }

    @Override
    public void onPresent(InterstitialController controller, InterstitialAd2 ad) throws Exception {
        throw new Exception("Can't process failed ad");

    }

    @Override
    public void onLeaveApplication(InterstitialController controller, InterstitialAd2 ad) throws Exception {
        throw new Exception("Can't process failed ad");

    }

    @Override
    public void onDismiss(InterstitialController controller,
                          InterstitialAd2 ad) throws Exception {
        throw new Exception("Can't process failed ad");
    }
}
