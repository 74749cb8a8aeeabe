/*
 * Loads one Appnext native ad through AdLoader and renders it into one of four layouts for a
 * NativeListAdListener. load stores the listener and starts the request. loadListener keeps the
 * delivered ad and passes its text and icon on, or wraps an error in TkAdError. loadInto,
 * attachTo, addTo and fillView each inflate their own layout, fill icon, headline, body and
 * call-to-action from the held ad, install impressionListener and bind the ad to the layout's
 * NativeAdView. isReady is true once an ad is held; this both blocks further loads and lets
 * rendering run. release destroys the ad and drops the listeners.
 */
package com.pririvan.tkmob.adsource.appnext;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.AdLoader;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.view.NiceImageView;

public class AppNextNativeAdapter extends NativeListAdapter {

    /**
     * Set by load and read by loadListener; release clears it, so results arriving afterwards are
     * not forwarded.
     */
    private NativeListAdListener listener;
    /**
     * The ad delivered by loadListener; every render method requires it through isReady.
     */
    private NativeAd nativeAd;

    /**
     * Passed to AdLoader.load; receives the outcome of the request.
     */
    private NativeAdListener loadListener = new NativeAdListener() {
        @Override
        public void onAdLoaded(NativeAd nativeAd, AppnextAdCreativeType appnextAdCreativeType) {
            Logger.debug("AppNextNativeAdapter, onAdLoaded Title: " + nativeAd.getAdTitle() + " ,Description: " + nativeAd.getAdDescription());

            // The ad is stored before the listener is told, so a render call made inside
            // onAdLoaded uses it. Only the title, description and icon URL are passed, with null as
            // the fourth value.
            AppNextNativeAdapter.this.nativeAd = nativeAd;
            if (listener != null) {
                listener.onAdLoaded(nativeAd.getAdTitle(), nativeAd.getAdDescription(), nativeAd.getIconURL(), null);
            }
        }

        @Override
        public void onError(NativeAd nativeAd, AppnextError appnextError) {
            Logger.warn("AppNextNativeAdapter, native onAdFailedToLoad: " + appnextError.getErrorMessage());
            if (listener != null) {
                // The failure is wrapped in TkAdError with a fixed code. Any ad already held is
                // kept.
                listener.onAdFailed(new TkAdError(111, appnextError.getErrorMessage()));
            }
        }
    };

    /**
     * Installed on the held ad by every render method and only logs. release sets it to null, and
     * the render methods that use it also need isReady, which release makes false.
     */
    private NativeAdListener impressionListener = new NativeAdListener() {
        @Override
        public void onAdClicked(NativeAd nativeAd) {
            Logger.debug("AppNextNativeAdapter, native onAdClicked");
        }

        @Override
        public void adImpression(NativeAd nativeAd) {
            Logger.debug("AppNextNativeAdapter, native adImpression");
        }
    };

    public AppNextNativeAdapter() {
    }

    @Override
    public void release() {
        // Any exception from destroy is logged rather than thrown; in that case the fields below
        // keep their values.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            nativeAd = null;
            listener = null;
            impressionListener = null;
        } catch (Exception e) {
            Logger.warn("AppNextNativeAdapter, " + e.getMessage());
        }
    }

    @Override
    public boolean loadInto(Context context, FrameLayout frame, int textColor, boolean destroyOnClose) {
        if (!isReady()) {
            Logger.warn("AppNextAppAdapter, installBigAd ad is null");
            return false;
        }
        Logger.debug("AppNextAppAdapter, installBigAd");

        // Each render method inflates its own layout but uses the same view ids, so the binding
        // steps match across all four.
        View view = View.inflate(context, R.layout.view_big_native_ad_appnext, null);

        NativeAdView nativeAdView = view.findViewById(R.id.na_view);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        com.appnext.nativeads.MediaView mediaView = view.findViewById(R.id.media_container);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        Button tvToAction = view.findViewById(R.id.call_to_action);

        // The media view is set up muted, autoplaying and clickable before it is handed to the ad.
        mediaView.setMute(true);
        mediaView.setAutoPLay(true);
        mediaView.setClickEnabled(true);
        // The media view is attached before setNativeAdView binds the whole layout.
        nativeAd.setMediaView(mediaView);

        // Missing fields use INVISIBLE, so they keep their space in the layout.
        if (nativeAd.getIconURL() == null) {
            appIcon.setVisibility(View.INVISIBLE);
        } else {
            appIcon.setUrl(nativeAd.getIconURL());
        }

        if (nativeAd.getAdTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(nativeAd.getAdTitle());
            // textColor is applied only to the headline and body, and only when they have text;
            // the button keeps its own colour.
            headline.setTextColor(textColor);
        }

        if (nativeAd.getAdDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(nativeAd.getAdDescription());
            body.setTextColor(textColor);
        }

        tvToAction.setText(nativeAd.getCTAText());
        // Only an exact match with Color.WHITE switches the button to btn_press. Both minimum
        // heights are zeroed because TextView.setMinHeight and View.setMinimumHeight set separate
        // limits.
        if (textColor == Color.WHITE) {
            tvToAction.setMinHeight(0);
            tvToAction.setMinimumHeight(0);
            tvToAction.setBackground(context.getResources().getDrawable(R.drawable.btn_press));
        }

        // Replaces loadListener on the held ad, so from here on its clicks and impressions are
        // only logged.
        nativeAd.setAdListener(impressionListener);

        // Only the call-to-action button is registered as clickable.
        nativeAd.registerClickableViews(tvToAction);
        nativeAd.setNativeAdView(nativeAdView);
        frame.addView(view);
        return true;
    }

    /**
     * Follows the same steps as loadInto with the dialog layout, but the text keeps the layout's
     * colours and the button style is never changed.
     */
    @Override
    public boolean attachTo(Context context, FrameLayout frame, boolean destroyOnClose) {
        if (!isReady()) {
            Logger.warn("AppNextAppAdapter, installDialogMediumAd ad is null");
            return false;
        }
        Logger.debug("AppNextAppAdapter, installDialogMediumAd");

        View view = View.inflate(context, R.layout.view_dialog_native_ad_appnext, null);

        NativeAdView nativeAdView = view.findViewById(R.id.na_view);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        com.appnext.nativeads.MediaView mediaView = view.findViewById(R.id.media_container);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        Button tvToAction = view.findViewById(R.id.call_to_action);

        mediaView.setMute(true);
        mediaView.setAutoPLay(true);
        mediaView.setClickEnabled(true);
        nativeAd.setMediaView(mediaView);

        if (nativeAd.getIconURL() == null) {
            appIcon.setVisibility(View.INVISIBLE);
        } else {
            appIcon.setUrl(nativeAd.getIconURL());
        }

        if (nativeAd.getAdTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(nativeAd.getAdTitle());
        }

        if (nativeAd.getAdDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(nativeAd.getAdDescription());
        }

        tvToAction.setText(nativeAd.getCTAText());

        nativeAd.setAdListener(impressionListener);

        nativeAd.registerClickableViews(tvToAction);
        nativeAd.setNativeAdView(nativeAdView);

        frame.addView(view);
        return true;
    }

    /**
     * Follows the same steps with the rectangle layout, adding the view to a RelativeLayout rather
     * than a FrameLayout.
     */
    @Override
    public boolean addTo(Context context, RelativeLayout frame) {
        if (!isReady()) {
            Logger.warn("AppNextAppAdapter, installRectangleAd ad is null");
            return false;
        }
        Logger.debug("AppNextAppAdapter, installRectangleAd");

        View view = View.inflate(context, R.layout.view_rectangle_native_ad_appnext, null);

        NativeAdView nativeAdView = view.findViewById(R.id.na_view);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        com.appnext.nativeads.MediaView mediaView = view.findViewById(R.id.media_container);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        Button tvToAction = view.findViewById(R.id.call_to_action);

        mediaView.setMute(true);
        mediaView.setAutoPLay(true);
        mediaView.setClickEnabled(true);
        nativeAd.setMediaView(mediaView);

        if (nativeAd.getIconURL() == null) {
            appIcon.setVisibility(View.INVISIBLE);
        } else {
            appIcon.setUrl(nativeAd.getIconURL());
        }

        if (nativeAd.getAdTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(nativeAd.getAdTitle());
        }

        if (nativeAd.getAdDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(nativeAd.getAdDescription());
        }

        tvToAction.setText(nativeAd.getCTAText());

        nativeAd.setAdListener(impressionListener);

        nativeAd.registerClickableViews(tvToAction);
        nativeAd.setNativeAdView(nativeAdView);

        frame.addView(view);
        return true;
    }

    /**
     * Follows the same steps with the medium layout and leaves the text and button styling to that
     * layout.
     */
    @Override
    public boolean fillView(Context context, FrameLayout frame, boolean applyHeight) {
        if (!isReady()) {
            Logger.warn("AppNextAppAdapter, installMediumAd ad is null");
            return false;
        }
        Logger.debug("AppNextAppAdapter, installMediumAd");

        View view = View.inflate(context, R.layout.view_medium_native_ad_appnext, null);

        NativeAdView nativeAdView = view.findViewById(R.id.na_view);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        com.appnext.nativeads.MediaView mediaView = view.findViewById(R.id.media_container);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        Button tvToAction = view.findViewById(R.id.call_to_action);

        mediaView.setMute(true);
        mediaView.setAutoPLay(true);
        mediaView.setClickEnabled(true);
        nativeAd.setMediaView(mediaView);

        if (nativeAd.getIconURL() == null) {
            appIcon.setVisibility(View.INVISIBLE);
        } else {
            appIcon.setUrl(nativeAd.getIconURL());
        }

        if (nativeAd.getAdTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(nativeAd.getAdTitle());
        }

        if (nativeAd.getAdDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(nativeAd.getAdDescription());
        }

        tvToAction.setText(nativeAd.getCTAText());

        nativeAd.setAdListener(impressionListener);

        nativeAd.registerClickableViews(tvToAction);
        nativeAd.setNativeAdView(nativeAdView);
        frame.addView(view);
        return true;
    }

    @Override
    public boolean isReady() {
        // Also true after a failed load that followed a successful one, because onError keeps the
        // held ad.
        return nativeAd != null;
    }

    @Override
    public void load(Context context, NativeListAdListener listener, Bundle params) {
        // While an ad is held, further loads are refused until release clears it; after a failed
        // first load nativeAd stays null, so load can be called again.
        if (isReady()) {
            Logger.error("AppNextNativeAdapter, native is Ad Loaded");
            return;
        }
        // The listener is stored before the request starts, so it is already set when loadListener
        // fires.
        this.listener = listener;

        NativeAdRequest request = new NativeAdRequest();
        // The unit id comes from params through AppnextHelper, and results come back through
        // loadListener.
        AdLoader.load(context, AppnextHelper.getUnitId(params), request, loadListener, 1);
        Logger.debug("AppNextAppAdapter, load Ad");
    }

    @Override
    public String getPlacementId() {
        return "";
    }
}
