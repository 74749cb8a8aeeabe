// Stand-in support for AppLovin MAX: the placeholder ad, its error and reward, and the full-screen ad
// (interstitial, rewarded, app-open) all three MAX full-screen formats share.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import standin.ads.AdStandIn;

public class StandInMaxAd {
    public static MaxAd ad(String unitId) {
        return new MaxAd() {
            public String getNetworkName() {
                return "AppLovin";
            }

            public String getAdUnitId() {
                return unitId;
            }

            // The revenue is always 0 here, while a real MAX ad reports what its network paid for
            // the impression.
            public double getRevenue() {
                return 0;
            }
        };
    }

    public static MaxError error(int code, String message) {
        return new MaxError() {
            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }
        };
    }

    public static final int NO_FILL = 204;

    /** A full-screen MAX ad: loads a placeholder, shows it in the stand-in ad screen. */
    static class FullScreen {
        final String unitId;
        final Context context;
        MaxAdListener listener;
        MaxAd loaded;

        FullScreen(String unitId, Context context) {
            this.unitId = unitId;
            this.context = context;
        }

        void load() {
            AdStandIn.load(() -> {
                loaded = ad(unitId);
                if (listener != null) listener.onAdLoaded(loaded);
            }, () -> {
                if (listener != null) listener.onAdLoadFailed(unitId, error(NO_FILL, AdStandIn.NO_FILL));
            });
        }

        boolean isReady() {
            return loaded != null;
        }

        void show() {
            final MaxAd ad = loaded;
            if (ad == null) {
                if (listener != null) AdStandIn.post(() -> listener.onAdDisplayFailed(ad(unitId), error(-23, "Ad not ready")));
                return;
            }
            loaded = null;
            AdStandIn.show(context, new AdStandIn.FullScreen() {
                public void onShown() {
                    if (listener == null) return;
                    listener.onAdDisplayed(ad);
                    if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
                }

                public void onClicked() {
                    if (listener != null) listener.onAdClicked(ad);
                }

                public void onClosed(boolean completed) {
                    if (listener == null) return;
                    if (listener instanceof MaxRewardedAdListener && completed) {
                        MaxRewardedAdListener rewarded = (MaxRewardedAdListener) listener;
                        rewarded.onRewardedVideoCompleted(ad);
                        // The reward is a fixed single coin here, while MAX hands over the reward
                        // set up for the ad unit.
                        rewarded.onUserRewarded(ad, new MaxReward() {
                            public String getLabel() {
                                return "coins";
                            }

                            public int getAmount() {
                                return 1;
                            }
                        });
                    }
                    listener.onAdHidden(ad);
                }
            });
        }
    }
}
