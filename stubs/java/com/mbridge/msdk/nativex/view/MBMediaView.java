// Stand-in for Mintegral's MBMediaView: shows the placeholder creative of the campaign set on it.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mbridge.msdk.out.Campaign;

public class MBMediaView extends FrameLayout {
    private boolean allowFullScreen, allowScreenChange, soundIndicator, videoSound, allowVideoRefresh;

    public MBMediaView(Context context) {
        super(context);
    }

    public MBMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsAllowFullScreen(boolean allow) {
        allowFullScreen = allow;
    }

    public void setAllowScreenChange(boolean allow) {
        allowScreenChange = allow;
    }

    public void setSoundIndicatorVisibility(boolean visible) {
        soundIndicator = visible;
    }

    public void setVideoSoundOnOff(boolean on) {
        videoSound = on;
    }

    public void setAllowVideoRefresh(boolean allow) {
        allowVideoRefresh = allow;
    }

    /**
     * Shows only a text placeholder named after the campaign, and the setters above change
     * nothing, while the SDK's view plays the campaign's media.
     */
    public void setNativeAd(Campaign campaign) {
        removeAllViews();
        addView(standin.ads.AdStandIn.creative(getContext(), campaign.getAppName()), new LayoutParams(-1, -1));
    }
}
