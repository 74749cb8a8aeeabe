// Stand-in for Appnext's MediaView: shows the placeholder creative of the ad it is set on.
package com.appnext.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    /**
     * These flags are only stored here and never read. The SDK's view mutes and autoplays its
     * video according to them.
     */
    private boolean mute;
    private boolean autoPlay;
    private boolean clickEnabled;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setAutoPLay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    void showPlaceholder() {
        removeAllViews();
        addView(standin.ads.AdStandIn.creative(getContext(), "Ad"), new LayoutParams(-1, -1));
    }
}
