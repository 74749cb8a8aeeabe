// Stand-in for Mintegral's MBBannerView: a banner view that loads a placeholder creative.
package com.mbridge.msdk.out;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import standin.ads.AdStandIn;

public class MBBannerView extends FrameLayout {
    private MBridgeIds ids = new MBridgeIds("", "");
    private BannerAdListener listener;
    private int refreshTime;

    public MBBannerView(Context context) {
        super(context);
    }

    public MBBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only: this stub never reloads on a timer, whereas the SDK's banner refreshes at this
     * interval.
     */
    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    public void load() {
        AdStandIn.load(() -> {
            removeAllViews();
            android.widget.TextView creative = AdStandIn.creative(getContext(), "Mintegral ad");
            creative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(ids);
                    listener.onLeaveApp(ids);
                }
            });
            addView(creative, new LayoutParams(-1, -1));
            if (listener != null) {
                listener.onLoadSuccessed(ids);
                listener.onLogImpression(ids);
            }
        }, () -> {
            if (listener != null) listener.onLoadFailed(ids, AdStandIn.NO_FILL);
        });
    }

    public void release() {
        listener = null;
        removeAllViews();
    }
}
