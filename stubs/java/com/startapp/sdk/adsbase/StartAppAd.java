// Stand-in for StartApp's StartAppAd (com.startapp.sdk 4.x): a full-screen ad (interstitial or rewarded video)
// that loads a placeholder and shows it in the stand-in ad screen (standin.ads.AdStandIn).
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import standin.ads.AdStandIn;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, FULLPAGE, OFFERWALL, REWARDED_VIDEO, VIDEO, OVERLAY }

    private static boolean splashEnabled = true;
    private static boolean consent;
    private final Context context;
    private AdMode mode = AdMode.AUTOMATIC;
    private VideoListener videoListener;
    private boolean ready;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /**
     * Only sets a flag that nothing here reads, whereas StartApp turns off its splash ad.
     */
    public static void disableSplash() {
        splashEnabled = false;
    }

    public static void enableConsent(Context context, boolean enabled) {
        consent = enabled;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public void loadAd(AdEventListener listener) {
        loadAd(AdMode.AUTOMATIC, listener);
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        this.mode = mode;
        ready = false;
        AdStandIn.load(() -> {
            ready = true;
            errorMessage = null;
            if (listener != null) listener.onReceiveAd(this);
        }, () -> {
            errorMessage = AdStandIn.NO_FILL;
            if (listener != null) listener.onFailedToReceiveAd(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            errorMessage = "Ad is not ready";
            if (listener != null) AdStandIn.post(() -> listener.adNotDisplayed(this));
            return false;
        }
        ready = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            @Override
            public void onShown() {
                if (listener != null) listener.adDisplayed(StartAppAd.this);
            }

            @Override
            public void onClicked() {
                if (listener != null) listener.adClicked(StartAppAd.this);
            }

            @Override
            public void onClosed(boolean completed) {
                if (completed && mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
                if (listener != null) listener.adHidden(StartAppAd.this);
            }
        });
        return true;
    }
}
