// Stand-in for Google Mobile Ads' nativead.MediaView: shows the placeholder creative of the ad it is bound to.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType scaleType;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stored but never applied here; the real view scales its image by it.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    void showPlaceholder() {
        removeAllViews();
        addView(standin.ads.AdStandIn.creative(getContext(), "Ad"), new LayoutParams(-1, -1));
    }
}
