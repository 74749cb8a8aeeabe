// Stand-in support for Mintegral's video handlers (rewarded and interstitial video): a placeholder that
// loads and shows in the stand-in ad screen, in the SDK's order (load, video load, show, click, complete,
// close).
package com.mbridge.msdk.out;

import android.content.Context;

import standin.ads.AdStandIn;

public abstract class StandInVideoHandler {
    public interface Events {
        void loaded(MBridgeIds ids);

        void failed(MBridgeIds ids, String message);

        void shown(MBridgeIds ids);

        void showFailed(MBridgeIds ids, String message);

        void clicked(MBridgeIds ids);

        void closed(MBridgeIds ids, boolean completed);
    }

    private final Context context;
    protected final MBridgeIds ids;
    private boolean ready;
    private int mute;

    protected StandInVideoHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    protected abstract Events events();

    /**
     * Stored only, since the placeholder plays no sound, whereas the SDK starts its video muted or
     * not by this value.
     */
    public void playVideoMute(int mute) {
        this.mute = mute;
    }

    public void load() {
        AdStandIn.load(() -> {
            ready = true;
            if (events() != null) events().loaded(ids);
        }, () -> {
            if (events() != null) events().failed(ids, AdStandIn.NO_FILL);
        });
    }

    public boolean isReady() {
        return ready;
    }

    protected void showAd() {
        if (!ready) {
            if (events() != null) AdStandIn.post(() -> events().showFailed(ids, "ad not ready"));
            return;
        }
        ready = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                if (events() != null) events().shown(ids);
            }

            public void onClicked() {
                if (events() != null) events().clicked(ids);
            }

            public void onClosed(boolean completed) {
                if (events() != null) events().closed(ids, completed);
            }
        });
    }
}
