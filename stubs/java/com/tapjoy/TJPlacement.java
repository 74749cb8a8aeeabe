// Stand-in for Tapjoy's TJPlacement: the offer wall, shown as a placeholder in the stand-in ad screen.
package com.tapjoy;

import android.content.Context;

import standin.ads.AdStandIn;

public class TJPlacement {
    private final Context context;
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentAvailable;

    TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.context = context;
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /**
     * The listener is kept but never called here, unlike Tapjoy, which reports video start, error
     * and completion to it.
     */
    public void setVideoListener(TJPlacementVideoListener listener) {
        videoListener = listener;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            AdStandIn.post(() -> listener.onRequestFailure(this, new TJError(0, "SDK not connected")));
            return;
        }
        AdStandIn.load(() -> {
            contentAvailable = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        }, () -> {
            contentAvailable = false;
            listener.onRequestSuccess(this);
        });
    }

    public void showContent() {
        if (!contentAvailable || context == null) return;
        contentAvailable = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                listener.onContentShow(TJPlacement.this);
            }

            public void onClicked() {
                listener.onClick(TJPlacement.this);
            }

            public void onClosed(boolean completed) {
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
