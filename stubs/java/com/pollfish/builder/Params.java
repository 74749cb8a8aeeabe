// Stand-in for Pollfish's Params (6.x builder with its listeners).
package com.pollfish.builder;

import com.pollfish.callback.SurveyInfo;

public class Params {
    public interface EventListener {
        void onEvent();
    }

    public interface SurveyListener {
        void onSurvey(SurveyInfo info);
    }

    public final String apiKey;
    public String requestUUID;
    public boolean rewardMode;
    public boolean offerwallMode;
    public EventListener closedListener, openedListener, notAvailableListener, notEligibleListener, rejectedListener;
    public SurveyListener completedListener, receivedListener;

    private Params(String apiKey) {
        this.apiKey = apiKey;
    }

    public static class Builder {
        private final Params params;

        public Builder(String apiKey) {
            params = new Params(apiKey);
        }

        public Builder requestUUID(String uuid) {
            params.requestUUID = uuid;
            return this;
        }

        public Builder rewardMode(boolean rewardMode) {
            params.rewardMode = rewardMode;
            return this;
        }

        public Builder offerwallMode(boolean offerwallMode) {
            params.offerwallMode = offerwallMode;
            return this;
        }

        public Builder pollfishClosedListener(EventListener listener) {
            params.closedListener = listener;
            return this;
        }

        public Builder pollfishOpenedListener(EventListener listener) {
            params.openedListener = listener;
            return this;
        }

        public Builder pollfishSurveyNotAvailableListener(EventListener listener) {
            params.notAvailableListener = listener;
            return this;
        }

        public Builder pollfishUserNotEligibleListener(EventListener listener) {
            params.notEligibleListener = listener;
            return this;
        }

        public Builder pollfishUserRejectedSurveyListener(EventListener listener) {
            params.rejectedListener = listener;
            return this;
        }

        public Builder pollfishSurveyCompletedListener(SurveyListener listener) {
            params.completedListener = listener;
            return this;
        }

        public Builder pollfishSurveyReceivedListener(SurveyListener listener) {
            params.receivedListener = listener;
            return this;
        }

        public Params build() {
            return params;
        }
    }
}
