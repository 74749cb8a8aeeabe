// Stand-in for Pollfish (6.x): after initWith, a placeholder survey is received (or none is available);
// show() opens it in the stand-in ad screen; closed after it was shown, it counts as completed.
package com.pollfish;

import android.app.Activity;

import com.pollfish.builder.Params;
import com.pollfish.callback.SurveyInfo;

import standin.ads.AdStandIn;

public class Pollfish {
    private static Params params;
    private static Activity activity;
    private static boolean surveyReady;

    /**
     * A fixed SurveyInfo is passed, whatever the survey. The not-eligible and rejected listeners
     * are never called, though Pollfish calls them when a person is screened out or declines.
     */
    public static void initWith(Activity host, Params settings) {
        activity = host;
        params = settings;
        surveyReady = false;
        final Params current = settings;
        AdStandIn.load(() -> {
            surveyReady = true;
            if (current.receivedListener != null) current.receivedListener.onSurvey(new SurveyInfo(0, 5));
        }, () -> {
            if (current.notAvailableListener != null) current.notAvailableListener.onEvent();
        });
    }

    public static boolean isPollfishPresent() {
        return surveyReady;
    }

    public static void show() {
        if (!surveyReady || activity == null) return;
        surveyReady = false;
        final Params current = params;
        AdStandIn.show(activity, new AdStandIn.FullScreen() {
            public void onShown() {
                if (current.openedListener != null) current.openedListener.onEvent();
            }

            public void onClicked() {
            }

            public void onClosed(boolean completed) {
                if (completed && current.completedListener != null) current.completedListener.onSurvey(new SurveyInfo(0, 5));
                if (current.closedListener != null) current.closedListener.onEvent();
            }
        });
    }
}
