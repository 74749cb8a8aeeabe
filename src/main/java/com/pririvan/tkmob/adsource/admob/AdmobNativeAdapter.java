/*
 * Requests a single AdMob native ad through AdLoader and draws the held ad into a caller's
 * container on demand. load saves the listener and starts the request: a successful load arrives
 * in onNativeAdLoaded, while clicks and failures arrive in adListener. onNativeAdLoaded keeps the
 * ad and a timestamp, then passes headline, body and icon data to the listener. Each render method
 * inflates its own layout, binds the held ad's assets to that layout's NativeAdView and replaces
 * the container's children. release destroys the ad and clears the shared fields.
 */
package com.pririvan.tkmob.adsource.admob;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Date;

/**
 * Native ad source that renders one loaded AdMob ad into one of four layouts. Each render call
 * returns false until onNativeAdLoaded has stored an ad, and again after release.
 */
public class AdmobNativeAdapter extends NativeListAdapter implements NativeAd.OnNativeAdLoadedListener {
    /**
     * Replaced by each load and cleared by release; every callback here checks it for null before
     * calling it.
     */
    private NativeListAdListener callback;
    /**
     * The most recent ad given to onNativeAdLoaded; it is null before the first load and after a
     * release that completes.
     */
    private NativeAd nativeAd;
    /**
     * Epoch millis of the last onNativeAdLoaded; read only by isReady.
     */
    private long loadTime;


    /**
     * Given to the AdLoader in load; it receives clicks and load failures, while a successful load
     * goes to onNativeAdLoaded instead.
     */
    private com.google.android.gms.ads.AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            // Clicks before the first load or after release are dropped.
            if (nativeAd == null) {
                return;
            }
            // Only report clicks that come from the AdMob or Facebook adapters
            if (AdmobNativeAdapter.this.nativeAd.getResponseInfo() != null) {
                String adapterName = nativeAd.getResponseInfo().getMediationAdapterClassName();
                Logger.debug("Admob, native adapterName: " + adapterName);
                // Any other adapter name, null included, returns here without notifying the
                // listener.
                if (!TextUtils.equals("com.google.ads.mediation.admob.AdMobAdapter", adapterName) &&
                        !TextUtils.equals("com.google.ads.mediation.admob.FaceBookAdapter", adapterName)) {
                    return;
                }
            }
            Logger.debug("Admob, native mNativeAdListener: " + callback);
            if (callback != null) {
                callback.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Logger.warn("Admob, native onAdFailedToLoad: " + loadAdError);
            if (callback != null) {
                // The SDK code and message are passed through unchanged in TkAdError.
                callback.onAdFailed(new TkAdError(loadAdError.getCode(), loadAdError.getMessage()));
            }
        }
    };

    /**
     * Destroys the held ad, then drops the ad, the listener and adListener; after this, render
     * calls return false until a new ad arrives.
     */
    @Override
    public void release() {
        // Any exception from destroy is logged, so release never throws to the caller.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            // If destroy throws, these assignments are skipped and the fields keep their values.
            nativeAd = null;
            callback = null;
            adListener = null;
        } catch (Exception e) {
            Logger.warn("AdmobNativeAdapter, " + e.getMessage());
        }
    }

    @Override
    public boolean loadInto(Context context, FrameLayout adPlayout, int color, boolean isGoogle) {
        // With no ad held, the method returns false and leaves adPlayout and its current children
        // untouched.
        if (nativeAd == null) {
            Logger.warn("Admob, NativeAd is null");
            return false;
        }

        // Inflated with no parent, so the view is attached to adPlayout only after all binding is
        // done.
        View adView = View.inflate(context, R.layout.view_big_native_ad_admob, null);
        NativeAdView nativeAdView = adView.findViewById(R.id.unified_native_ad_view);
        ImageView imageView = adView.findViewById(R.id.app_icon);
        TextView titleView = adView.findViewById(R.id.headline);
        TextView descriptionView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button callToAction = adView.findViewById(R.id.call_to_action);

        // An asset view is registered with the NativeAdView only when the ad supplies that asset;
        // a missing asset leaves its view INVISIBLE, which keeps the view's space in the layout.
        if (nativeAd.getIcon() == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setIconView(imageView);
            imageView.setVisibility(View.VISIBLE);
            // The icon URI is passed to ImageLoader; the drawable carried by the icon is not used
            // here.
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), imageView);
        }
        if (nativeAd.getHeadline() == null) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setHeadlineView(titleView);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAd.getHeadline());
            // Of the render methods, only this one tints the headline and body with the caller's
            // color.
            titleView.setTextColor(color);
        }
        if (nativeAd.getBody() == null) {
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setBodyView(descriptionView);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(nativeAd.getBody());
            descriptionView.setTextColor(color);
        }

        // FIT_XY stretches media images to the view's bounds without keeping aspect ratio.
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        nativeAdView.setMediaView(mediaView);
        // The call-to-action view is always registered, and it receives whatever getCallToAction
        // returns, even null.
        nativeAdView.setCallToActionView(callToAction);
        callToAction.setText(nativeAd.getCallToAction());
        // -1 equals Color.WHITE; only for that value are the button's minimum heights zeroed and
        // the btn_press background applied.
        if (color == -1) {
            callToAction.setMinHeight(0);
            callToAction.setMinimumHeight(0);
            callToAction.setBackground(context.getResources().getDrawable(R.drawable.btn_press));
        }

        // The ad is attached after every asset view has been set, so the SDK binds to the complete
        // set of views registered above.
        nativeAdView.setNativeAd(nativeAd);

        // Old children are removed first, so rendering again into the same container leaves one ad
        // view.
        adPlayout.removeAllViews();
        adPlayout.addView(adView);
        return true;
    }

    @Override
    public boolean attachTo(Context context, FrameLayout adPlayout, boolean isGoogle) {
        if (nativeAd == null) {
            Logger.warn("Admob, NativeAd is null");
            return false;
        }
        // Dialog layout: text keeps its layout colors, and the body gets a prefix.
        View adView = View.inflate(context, R.layout.view_dialog_native_ad_admob, null);
        NativeAdView nativeAdView = adView.findViewById(R.id.unified_native_ad_view);
        ImageView imageView = adView.findViewById(R.id.app_icon);
        TextView titleView = adView.findViewById(R.id.headline);
        TextView descriptionView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button callToAction = adView.findViewById(R.id.call_to_action);

        if (nativeAd.getIcon() == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setIconView(imageView);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), imageView);
        }
        if (nativeAd.getHeadline() == null) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setHeadlineView(titleView);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() == null) {
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setBodyView(descriptionView);
            descriptionView.setVisibility(View.VISIBLE);
            // For a body of "Free game", the view shows "AD | Free game".
            descriptionView.setText("AD | " + nativeAd.getBody());
        }

        mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setCallToActionView(callToAction);
        callToAction.setText(nativeAd.getCallToAction());
        nativeAdView.setNativeAd(nativeAd);

        adPlayout.removeAllViews();
        adPlayout.addView(adView);
        return true;
    }

    @Override
    public boolean addTo(Context context, RelativeLayout adPlayout) {
        if (nativeAd == null) {
            Logger.warn("Admob, installRectangleAd  NativeAd is null");
            return false;
        }
        // Rectangle layout in a RelativeLayout; binding matches attachTo, body prefix included.
        View adView = View.inflate(context, R.layout.view_rectangle_native_ad_admob, null);
        NativeAdView nativeAdView = adView.findViewById(R.id.unified_native_ad_view);
        ImageView imageView = adView.findViewById(R.id.app_icon);
        TextView titleView = adView.findViewById(R.id.headline);
        TextView descriptionView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button callToAction = adView.findViewById(R.id.call_to_action);

        if (nativeAd.getIcon() == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setIconView(imageView);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), imageView);
        }
        if (nativeAd.getHeadline() == null) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setHeadlineView(titleView);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() == null) {
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setBodyView(descriptionView);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText("AD | " + nativeAd.getBody());
        }

        mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setCallToActionView(callToAction);
        callToAction.setText(nativeAd.getCallToAction());
        nativeAdView.setNativeAd(nativeAd);

        adPlayout.removeAllViews();
        adPlayout.addView(adView);
        return true;
    }

    @Override
    public boolean fillView(Context context, FrameLayout adPlayout, boolean isGoogle) {
        if (nativeAd == null) {
            Logger.warn("Admob, NativeAd is null");
            return false;
        }
        // Medium layout: the media view keeps its default scale type, and the body has no prefix.
        View adView = View.inflate(context, R.layout.view_medium_native_ad_admob, null);
        NativeAdView nativeAdView = adView.findViewById(R.id.unified_native_ad_view);
        ImageView imageView = adView.findViewById(R.id.app_icon);
        TextView titleView = adView.findViewById(R.id.headline);
        TextView descriptionView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button callToAction = adView.findViewById(R.id.call_to_action);

        if (nativeAd.getIcon() == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setIconView(imageView);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), imageView);
        }
        if (nativeAd.getHeadline() == null) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setHeadlineView(titleView);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() == null) {
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.setBodyView(descriptionView);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(nativeAd.getBody());
        }
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setCallToActionView(callToAction);
        callToAction.setText(nativeAd.getCallToAction());
        nativeAdView.setNativeAd(nativeAd);

        adPlayout.removeAllViews();
        adPlayout.addView(adView);
        return true;
    }

    @Override
    public boolean isReady() {
        // Needs both a held ad and TkMobUtils.isWithin3Hours accepting loadTime; the render
        // methods check only that an ad is held, not how old it is.
        return nativeAd != null && TkMobUtils.isWithin3Hours(loadTime);
    }

    @Override
    public void load(Context context, NativeListAdListener callback, Bundle config) {
        // Replaces any earlier listener, so callbacks from an earlier request that is still
        // pending reach this one.
        this.callback = callback;
        // A missing config or unitId key gives the builder an empty unit id.
        String unitId = AdmobConfig.getUnitId(config);
        Logger.debug("AdmobNativeAdapter, unitId: " + unitId);
        AdLoader.Builder builder = new AdLoader.Builder(context, unitId);
        // This object is registered as the loaded-ad receiver and adListener as the event
        // listener; AdChoices is placed top right, and one request is sent with a default
        // AdRequest.
        builder.forNativeAd(this)
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        Logger.debug("Admob, Headline: " + nativeAd.getHeadline());
        Logger.debug("Admob, Body: " + nativeAd.getBody());
        Logger.debug("Admob, CallToAction: " + nativeAd.getCallToAction());
        // Both values stay null when the ad has no icon, and imageUrl also stays null when the
        // icon has no URI.
        Drawable drawable = null;
        String imageUrl = null;
        if (nativeAd.getIcon() != null) {
            Logger.debug("Admob, Icon: " + nativeAd.getIcon().getUri());
            if (nativeAd.getIcon().getUri() != null) {
                imageUrl = nativeAd.getIcon().getUri().toString();
            }
            drawable = nativeAd.getIcon().getDrawable();
        }

        // Every delivery stamps a new time, which restarts the age window isReady checks.
        loadTime = new Date().getTime();
        // Stored before the listener runs, so a render call made inside onAdLoaded uses this ad.
        this.nativeAd = nativeAd;
        if (callback != null) {
            // Headline and body are passed on exactly as the ad returns them, null included.
            callback.onAdLoaded(nativeAd.getHeadline(), nativeAd.getBody(), imageUrl, drawable);
        }
    }

    @Override
    public String getPlacementId() {
        // Returns an empty placement id whatever config was loaded.
        return "";
    }
}
