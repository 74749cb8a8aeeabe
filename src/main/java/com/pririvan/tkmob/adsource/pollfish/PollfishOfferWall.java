/*
 * Runs a Pollfish survey in reward mode and maps its lifecycle events to an AdCallback. show calls
 * initPollfish with offerwallMode off. initPollfish builds Params with the API key, the placement
 * id as the request UUID and one listener per event, then passes them to Pollfish.initWith. show
 * does not display the survey itself; onSurveyReceived calls Pollfish.show() once a survey
 * arrives. Opening and closing end in onFinish. No survey or an ineligible user ends in onError
 * with a fixed message. Completion and rejection are only logged.
 */
package com.pririvan.tkmob.adsource.pollfish;

import AdListenerHolder.AdCallback;

import android.app.Activity;

import com.pririvan.tkmob.core.util.Logger;
import com.pollfish.Pollfish;
import com.pollfish.builder.Params;
import com.pollfish.callback.SurveyInfo;

public class PollfishOfferWall {

    private static void onSurveyClosed(AdCallback callback) {
        Logger.debug("PollfishOfferWall, onPollfishClosed");
        if (callback != null) {
            callback.onFinish();
        }
    }


    public static PollfishOfferWall getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Opening also calls onFinish, so a caller sees onFinish once when the survey opens and again
     * when it closes.
     */
    private static void onSurveyOpened(AdCallback callback) {
        Logger.debug("PollfishOfferWall, onPollfishOpened");
        if (callback != null) {
            callback.onFinish();
        }
    }

    private static void onSurveyNotAvailable(AdCallback callback) {
        Logger.debug("PollfishOfferWall, onPollfishSurveyNotAvailable");
        if (callback != null) {
            callback.onError("Survey Not Available");
        }
    }


    private static void onUserNotEligible(AdCallback callback) {
        Logger.debug("PollfishOfferWall, onUserNotEligible");
        if (callback != null) {
            callback.onError("User Not Eligible");
        }
    }

    /**
     * Only logs; the callback is not told about completion.
     */
    private static void onSurveyCompleted(SurveyInfo surveyInfo) {
        Logger.debug("PollfishOfferWall, pollfishSurveyCompleted");

    }

    private static void onUserRejectedSurvey() {
        Logger.debug("PollfishOfferWall, onUserRejectedSurvey");

    }

    private static void onSurveyReceived(SurveyInfo surveyInfo) {
        Logger.debug("PollfishOfferWall, pollfishSurveyReceived");
        Pollfish.show();
    }


    public void show(Activity activity, String placementId, AdCallback callback) {
        initPollfish(activity, placementId, callback, false);
    }


    /**
     * Each call builds fresh Params and calls initWith again, and the listeners capture this
     * call's callback.
     */
    public void initPollfish(Activity activity, String placementId, AdCallback callback, boolean offerwallMode) {

        Pollfish.initWith(activity, new Params.Builder("YOUR_POLLFISH_API_KEY")
                .requestUUID(placementId)
                .rewardMode(true)
                .offerwallMode(offerwallMode)
                .pollfishClosedListener(() -> onSurveyClosed(callback))
                .pollfishOpenedListener(() -> onSurveyOpened(callback))
                .pollfishSurveyNotAvailableListener(() -> onSurveyNotAvailable(callback))
                .pollfishUserNotEligibleListener(() -> onUserNotEligible(callback))
                .pollfishUserRejectedSurveyListener(PollfishOfferWall::onUserRejectedSurvey)
                .pollfishSurveyCompletedListener(PollfishOfferWall::onSurveyCompleted)
                .pollfishSurveyReceivedListener(PollfishOfferWall::onSurveyReceived)
                .build()
        );

    }

    private static final class InstanceHolder {
        private static final PollfishOfferWall instance = new PollfishOfferWall();
    }

}
