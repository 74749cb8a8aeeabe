// Stand-in for InMobi's InMobiNative: a placeholder native ad (text only; its primary view is the
// placeholder creative).
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;

import standin.ads.AdStandIn;

public class InMobiNative {
    private final long placementId;
    private final NativeAdEventListener listener;
    private boolean ready;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        AdStandIn.load(() -> {
            ready = true;
            listener.onAdReceived(this);
            listener.onAdLoadSucceeded(this);
        }, () -> listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL)));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Title, description, call-to-action text, icon (null) and rating (0) are fixed values in this
     * stub, whereas InMobi returns the loaded ad's own content.
     */
    public String getAdTitle() {
        return "InMobi ad";
    }

    public String getAdDescription() {
        return "A placeholder native ad";
    }

    public String getAdIconUrl() {
        return null;
    }

    public float getAdRating() {
        return 0;
    }

    public String getAdCtaText() {
        return "Open";
    }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        if (!ready) return null;
        listener.onAdImpressed(this);
        return AdStandIn.creative(context, "Ad");
    }

    public void reportAdClickAndOpenLandingPage() {
        listener.onAdClicked(this);
        listener.onUserWillLeaveApplication(this);
    }

    public void destroy() {
        ready = false;
    }
}
