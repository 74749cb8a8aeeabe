/*
 * State of a dismissed interstitial whose only accepted event is onDismiss, which tells the
 * listener, detaches the ad view's callback and moves the controller to FinishedState. Every other
 * event throws an Exception saying the ad has already been dismissed and leaves the state
 * unchanged.
 */
package com.briletix.adfalcon.android.sdk.interstitial.state;

import com.briletix.adfalcon.android.sdk.InterstitialAd2;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.interstitial.InterstitialController;
import com.briletix.adfalcon.android.sdk.interstitial.InterstitialState;

public class DismissedState implements InterstitialState {

    @Override
    public void onError(InterstitialController controller, InterstitialAd2 ad,
                        AdErrorCode errorCode, String msg) throws Exception {
        throw new Exception("Ad has already been dismissed");
    }

    @Override
    public void onLoad(InterstitialController controller, InterstitialAd2 ad)
            throws Exception {
        throw new Exception("Ad has already been dismissed");
    }

    @Override
    public void onPresent(InterstitialController controller, InterstitialAd2 ad) throws Exception {
        throw new Exception("Ad has already been dismissed");
    }

    @Override
    public void onLeaveApplication(InterstitialController controller, InterstitialAd2 ad) throws Exception {
        throw new Exception("Ad has already been dismissed");
    }

    @Override
    public void onDismiss(InterstitialController controller,
                          InterstitialAd2 ad) throws Exception {
        // The dispatcher logs any listener exception, so the cleanup and state change below still
        // run.
        controller.getEventDispatcher().notifyDismiss();
        // The callback is cleared only when one is set.
        if (controller.getAdView().getCallback() != null) {
            controller.getAdView().setCallback(null);
        }
        // Later events are handled by FinishedState, so a second onDismiss does not reach the
        // listener through this state again.
        controller.setState(new FinishedState());
    }
}
