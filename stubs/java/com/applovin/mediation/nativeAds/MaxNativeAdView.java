// Stand-in for AppLovin MAX's MaxNativeAdView: inflates the binder's layout; the loader fills its parts.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    /**
     * Only the title, body and call-to-action are filled; the icon, media and options views stay
     * empty.
     */
    void fill(String title, String body, String callToAction, View.OnClickListener onClick) {
        setText(binder.titleTextViewId, title);
        setText(binder.bodyTextViewId, body);
        setText(binder.callToActionButtonId, callToAction);
        View cta = binder.callToActionButtonId == 0 ? null : findViewById(binder.callToActionButtonId);
        if (cta != null) cta.setOnClickListener(onClick);
    }

    private void setText(int id, String text) {
        View view = id == 0 ? null : findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }
}
