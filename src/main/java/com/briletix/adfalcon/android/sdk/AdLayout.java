/*
 * A RelativeLayout that holds an AdManager and passes ad data through to it. getAd and setAd read
 * and write that manager's AdData, so setAdView must run first; with no manager set, either call
 * throws a NullPointerException.
 */
package com.briletix.adfalcon.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class AdLayout extends RelativeLayout {

    int width = 0;
    int height = 0;
    private AdManager adView;

    public AdLayout(Context context) {
        super(context);
    }

    private AdManager getAdView() {
        return adView;
    }

    public AdData getAd() {
        return getAdView().getAdData();
    }

    public void setAd(AdData data) {
        getAdView().setAdData(data);
    }

    protected void setAdView(AdManager manager) {
        adView = manager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (false) {
            super.setMeasuredDimension(0, 0);
        } else {
            // Measurement uses RelativeLayout's normal rules for the parent's width and height
            // specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public AdLayout(Activity context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
