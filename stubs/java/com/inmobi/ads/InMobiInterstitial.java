// Stand-in for InMobi's InMobiInterstitial: a placeholder shown in the stand-in ad screen; watched to its
// end, it unlocks its reward.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

import standin.ads.AdStandIn;

public class InMobiInterstitial {
    private final Context context;
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        AdStandIn.load(() -> {
            ready = true;
            listener.onAdLoadSucceeded(this);
        }, () -> listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL)));
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            AdStandIn.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ready = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                listener.onAdDisplayed(InMobiInterstitial.this);
            }

            public void onClicked() {
                listener.onAdClicked(InMobiInterstitial.this, new HashMap<>());
            }

            public void onClosed(boolean completed) {
                if (completed) {
                    // The reward map is always one fixed coins entry of 1 in this stub, whereas
                    // InMobi hands over the rewards configured for the placement.
                    Map<Object, Object> rewards = new HashMap<>();
                    rewards.put("coins", 1);
                    listener.onRewardsUnlocked(InMobiInterstitial.this, rewards);
                }
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
