// Stand-in for Mintegral's MBRewardVideoHandler.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBRewardVideoHandler extends StandInVideoHandler {
    private RewardVideoListener listener;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void show(String rewardId) {
        showAd();
    }

    @Override
    protected Events events() {
        final RewardVideoListener l = listener;
        if (l == null) return null;
        return new Events() {
            public void loaded(MBridgeIds ids) {
                l.onLoadSuccess(ids);
                // Both load callbacks arrive together here, while the SDK sends the video one only
                // after the video has downloaded.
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
