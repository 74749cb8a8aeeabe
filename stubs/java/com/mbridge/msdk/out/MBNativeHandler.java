// Stand-in for Mintegral's MBNativeHandler: loads the number of placeholder campaigns asked for ("ad_num").
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ads.AdStandIn;

public class MBNativeHandler {
    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener adListener;
    private NativeListener.NativeTrackingListener trackingListener;
    private boolean released;

    public MBNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement_id", placementId);
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        adListener = listener;
    }

    public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
        trackingListener = listener;
    }

    public boolean load() {
        deliver();
        return true;
    }

    protected void deliver() {
        Object number = properties.get("ad_num");
        final int count = number instanceof Integer ? (Integer) number : 1;
        AdStandIn.load(() -> {
            if (released || adListener == null) return;
            List<Campaign> campaigns = new ArrayList<>();
            for (int i = 0; i < count; i++) campaigns.add(new Campaign(i));
            adListener.onAdLoaded(campaigns, 0);
        }, () -> {
            if (!released && adListener != null) adListener.onAdLoadError(AdStandIn.NO_FILL);
        });
    }

    /**
     * Reports the impression at once and only passes clicks on. The tracking listener is never
     * called and no ad target opens, unlike the SDK, which handles the redirection.
     */
    public void registerView(View view, Campaign campaign) {
        if (adListener != null) adListener.onLoggingImpression(0);
        view.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClick(campaign);
        });
    }

    public void clearVideoCache() {
    }

    public void release() {
        released = true;
        adListener = null;
    }
}
