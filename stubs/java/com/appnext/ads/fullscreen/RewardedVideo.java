// Stand-in for Appnext's RewardedVideo.
package com.appnext.ads.fullscreen;

import android.content.Context;

import com.appnext.core.StandInFullScreen;
import com.appnext.core.callbacks.OnVideoEnded;

public class RewardedVideo extends StandInFullScreen {
    public RewardedVideo(Context context, String placementId) {
        super(context, placementId);
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
        onVideoEnded = callback;
    }
}
