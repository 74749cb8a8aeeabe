/*
 * Forwards interstitial lifecycle events to an AdData listener, always passing the ad stored at
 * construction rather than any ad argument. Each notify method does nothing when no listener is
 * set and logs any exception through DebugLog instead of throwing, so a failing listener cannot
 * break the state change that called it. notifyLoad and notifyError also report only when the
 * passed ad is an InterstitialAd2.
 */
package com.briletix.adfalcon.android.sdk.interstitial;

import com.briletix.adfalcon.android.sdk.AdData;
import com.briletix.adfalcon.android.sdk.InterstitialAd2;
import com.briletix.adfalcon.android.sdk.Ad2;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class InterstitialEventDispatcher {

    private AdData listener;
    private Ad2 ad;

    /**
     * An exception while storing the listener or ad is logged and the dispatcher is still created.
     */
    public InterstitialEventDispatcher(AdData l, Ad2 a) {

        try {
            setListener(l);
            setAd(a);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void notifyLeaveApplication() {
        try {

            if (getListener() != null) {
                getListener().onLeaveApplication();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void notifyDismiss() {
        try {
            if (getListener() != null) {
                getListener().onDismissAdScreen(getAd());
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void notifyLoad(Ad2 a) {
        try {
            // The argument only gates the call; a null or non-interstitial ad is dropped silently,
            // and the listener receives the stored ad.
            if (a instanceof InterstitialAd2) {
                if (getListener() != null) {
                    getListener().onLoadAd(getAd());
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    public void notifyError(Ad2 a, AdErrorCode errorCode, String message) {
        try {
            // As in notifyLoad, the argument must be an InterstitialAd2, while the listener is
            // handed the stored ad with the given code and message.
            if (a instanceof InterstitialAd2) {

                if (getListener() != null) {
                    getListener().onError(getAd(), errorCode, message);
                }

            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void setListener(AdData usr_listener) {
        listener = usr_listener;
    }

    protected void setAd(Ad2 ad2) {
        ad = ad2;
    }

    public void notifyPresent() {
        try {
            if (getListener() != null) {
                getListener().onPresentAdScreen(getAd());
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    protected Ad2 getAd() {
        return ad;
    }

    protected AdData getListener() {
        return listener;
    }
}
