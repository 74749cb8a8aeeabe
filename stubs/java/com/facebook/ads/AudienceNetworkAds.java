// Stand-in for Meta Audience Network's AudienceNetworkAds: initialisation reports on the main looper.
package com.facebook.ads;

import android.content.Context;

import standin.ads.AdStandIn;

public class AudienceNetworkAds {
    private static boolean initialized;

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            // This stub always reports success and sets the flag with no SDK setup, unlike
            // Audience Network, whose initialisation can report failure.
            AdStandIn.post(() -> {
                initialized = true;
                if (listener != null) listener.onInitialized(new InitResult() {
                    public boolean isSuccess() {
                        return true;
                    }

                    public String getMessage() {
                        return "Initialized";
                    }
                });
            });
        }
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
