package com.briletix.adfalcon.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

/*
 * Stand-in for AdFalcon's interstitial entry class (the tree holds AdFalcon's internals but not this
 * class; the ad service can't be had). A load with an ad unit id fills with a placeholder creative,
 * shown once in ADFActivity; the listener hears of it on the main looper.
 */
public class ADFInterstitial implements ADFAd {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String adUnitId;
    private final ADFListener listener;
    private boolean ready;
    private boolean shown;

    public ADFInterstitial(Context context, String adUnitId, ADFListener listener, boolean testing) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadInterstitialAd() {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onError(this, AdErrorCode.MISSING_PARAM, "Missing ad unit id");
                return;
            }
            ready = true;
            listener.onLoadAd(this);
        });
    }

    public boolean isReady() {
        return ready && !shown;
    }

    public void showInterstitialAd() {
        if (!isReady()) {
            MAIN.post(() -> listener.onError(this, AdErrorCode.INTERSTITIAL_ALREADY_SHOWN,
                    "Interstitial is not ready or was already shown"));
            return;
        }
        shown = true;
        ADFActivity.start(context, new ADFActivity.Session() {
            @Override
            public void onShown() {
                listener.onPresentAdScreen(ADFInterstitial.this);
            }

            @Override
            public void onClosed() {
                listener.onDismissAdScreen(ADFInterstitial.this);
            }
        });
    }
}
