// Stand-in for Mintegral's MBInterstitialVideoHandler.
package com.mbridge.msdk.interstitialvideo.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.StandInVideoHandler;

public class MBInterstitialVideoHandler extends StandInVideoHandler {
    private InterstitialVideoListener listener;

    public MBInterstitialVideoHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void show() {
        showAd();
    }

    @Override
    protected Events events() {
        final InterstitialVideoListener l = listener;
        if (l == null) return null;
        return new Events() {
            public void loaded(MBridgeIds ids) {
                // Both load callbacks arrive together here, while the SDK sends the video one only
                // after the video has downloaded.
                l.onLoadSuccess(ids);
                l.onVideoLoadSuccess(ids);
            }

            public void failed(MBridgeIds ids, String message) {
                l.onVideoLoadFail(ids, message);
            }

            public void shown(MBridgeIds ids) {
                l.onAdShow(ids);
            }

            public void showFailed(MBridgeIds ids, String message) {
                l.onShowFail(ids, message);
            }

            public void clicked(MBridgeIds ids) {
                l.onVideoAdClicked(ids);
            }

            public void closed(MBridgeIds ids, boolean completed) {
                if (completed) {
                    l.onVideoComplete(ids);
                    l.onEndcardShow(ids);
                }
                l.onAdClose(ids, new RewardInfo(completed));
            }
        };
    }
}
