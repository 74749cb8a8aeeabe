// Stand-in for Meta Audience Network's MediaView: shows the placeholder creative of the ad registered with it.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showPlaceholder() {
        removeAllViews();
        addView(standin.ads.AdStandIn.creative(getContext(), "Ad"), new LayoutParams(-1, -1));
    }
}
