/*
 * Loads one Appnext native ad, turns its eCPM into an AdView bid, and later draws the ad into a
 * frame. setListener starts the request and stores the callback. The shared adListener's
 * onAdLoaded keeps the ad and builds the bid that createAdView returns, while onError reports
 * failure straight to the callback. loadInto adds the view first and then reports onAdShow with
 * the bid price. The loading flag, which isReady returns, blocks a second setListener while a
 * request is in flight, and release clears the ad, callback and bid.
 */
package com.pririvan.tkmob.adsource.appnext;

import AdListenerHolder.NativeAdCallback;

import adview.AdView;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.api.NativeAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.view.NiceImageView;

import java.math.BigDecimal;

/**
 * Wraps one Appnext native ad for bidding. A load yields an AdView priced from the ad's eCPM,
 * and the load listener hears of success only when the ad is rendered in loadInto.
 */
public class AppNextBidNativeAdapter extends NativeAdapter {

    /**
     * The ad last handed over by onAdLoaded; hasCache and loadInto depend on it being non-null.
     */
    private NativeAd nativeAd;
    private NativeAdCallback loadListener;
    /**
     * True from the start of setListener's request until onAdLoaded or onError runs. It is
     * volatile so a write made in an SDK callback is seen by a later read on another thread.
     */
    private volatile boolean loading = false;
    /**
     * Source of the Appnext unit id; setListener refuses to load while it is null.
     */
    private final Bundle loadParams;
    private AdView bidResponse;

    public AppNextBidNativeAdapter(final Bundle loadParams) {
        this.loadParams = loadParams;
    }

    @Override
    public void release() {
        // The held ad is destroyed before the reference is dropped, because after the null
        // assignment it could no longer be reached.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        loadListener = null;
        nativeAd = null;
        bidResponse = null;
    }

    /**
     * Null until onAdLoaded has run and again after release.
     */
    @Override
    public AdView createAdView() {
        return bidResponse;
    }

    @Override
    public String getPlacementId() {
        // Returns the network name, the same string onAdLoaded sets as the bid's placement id.
        return AppnextHelper.NETWORK_NAME;
    }

    /**
     * Attached to every NativeAd that setListener creates; loadInto later swaps it on the held ad
     * for a listener that only logs.
     */
    private NativeAdListener adListener = new NativeAdListener() {

        @Override
        public void onAdLoaded(NativeAd nativeAd, AppnextAdCreativeType appnextAdCreativeType) {
            Logger.debug("AppNextBidNativeAdapter, onAdLoaded ecpm: " + nativeAd.getECPM());
            loading = false;
            // A newer ad replaces the held one, so the older ad is destroyed unless the SDK handed
            // back the same object.
            if (AppNextBidNativeAdapter.this.nativeAd != null
                    && AppNextBidNativeAdapter.this.nativeAd != nativeAd) {
                AppNextBidNativeAdapter.this.nativeAd.destroy();
            }
            AppNextBidNativeAdapter.this.nativeAd = nativeAd;
            bidResponse = new AdView();
            bidResponse.setPlacementId(AppnextHelper.NETWORK_NAME);
            // The BigDecimal is built from the string form to keep the printed value: a double 0.1
            // gives 0.1, whereas new BigDecimal(0.1) would carry the full binary expansion.
            bidResponse.setPrice(new BigDecimal(String.valueOf(nativeAd.getECPM())));
        }

        @Override
        public void onError(NativeAd nativeAd, AppnextError appnextError) {
            Logger.error("AppNextBidNativeAdapter, onAdLoadError: " + appnextError.getErrorMessage());
            // Clearing loading lets a later setListener call go ahead; any ad and bid from an
            // earlier success are left in place.
            loading = false;

            if (loadListener != null) {
                loadListener.onAdLoadFailed(AppnextHelper.NETWORK_NAME, appnextError.getErrorMessage());
            }
        }
    };

    @Override
    public boolean loadInto(final Context context, final FrameLayout frame) {
        // With no held ad there is nothing to render, so it returns false and frame is left
        // untouched.
        if (!hasCache()) {
            return false;
        }
        View view = View.inflate(context,
                R.layout.item_game_app_wall_native_appnext, null);

        TextView title = view.findViewById(R.id.title);
        NativeAdView nativeAdView = view.findViewById(R.id.na_view);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        com.appnext.nativeads.MediaView mediaView = view.findViewById(R.id.media_container);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        TextView tvToAction = view.findViewById(R.id.call_to_action);

        // The layout's title view is hidden, and the ad title goes into headline instead.
        title.setVisibility(View.GONE);

        mediaView.setMute(true);
        mediaView.setAutoPLay(true);
        mediaView.setClickEnabled(true);
        nativeAd.setMediaView(mediaView);

        // Missing fields use INVISIBLE rather than GONE, so their views keep their space and the
        // layout does not shift.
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

        // From here on, this ad's clicks and impressions are only logged, because adListener is
        // replaced on the held ad.
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdClicked(NativeAd nativeAd) {
                Logger.debug("AppNextBidNativeAdapter, onAdClick");
            }

            @Override
            public void adImpression(NativeAd nativeAd) {
                Logger.debug("AppNextBidNativeAdapter, adImpression11");
            }
        });

        // Only the call-to-action view is made clickable; setNativeAdView then binds the ad to the
        // layout's NativeAdView.
        nativeAd.registerClickableViews(tvToAction);
        nativeAd.setNativeAdView(nativeAdView);
        frame.addView(view);

        // The load listener is told about the bid only once the ad has been shown
        if (loadListener != null && bidResponse != null) {
            // This runs on every successful loadInto, so rendering twice reports the show twice,
            // with the price as text such as "1.25".
            loadListener.onAdShow(AppnextHelper.NETWORK_NAME,bidResponse.getPrice().toString());
        }

        return true;
    }

    @Override
    public boolean isReady() {
        // Reports whether a request is in flight, which is the guard setListener uses; a held ad
        // is reported by hasCache instead.
        return loading;
    }

    @Override
    public boolean hasCache() {
        return (nativeAd != null);
    }

    @Override
    public void setListener(Context context, NativeAdCallback listener) {
        // A call made while a request is pending is dropped, and the listener passed in is not
        // stored.
        if (isReady()) {
            Logger.error("AppNextBidNativeAdapter, loadAd isAdLoading ");
            return;
        }

        if (loadParams == null) {
            Logger.error("AppNextBidNativeAdapter, native load params is null");
            return;
        }

        if (listener == null) {
            Logger.error("AppNextBidNativeAdapter, native load listener is null");
            return;
        }

        this.loadListener = listener;

        this.loading = true;

        // A fresh NativeAd is made on each call. It reaches the nativeAd field only through
        // onAdLoaded, which destroys any ad held before.
        NativeAd mNativeAd = new NativeAd(context, AppnextHelper.getUnitId(loadParams));
        mNativeAd.setAdListener(adListener);
        mNativeAd.loadAd(new NativeAdRequest());


        Logger.debug("AppNextBidNativeAdapter, load Ad");
    }

}
