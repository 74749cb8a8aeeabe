/*
 * Adapts an InMobi native ad to NativeListAdapter. load stores the listener, initializes InMobi
 * and creates an InMobiNative bound to the shared adListener. That listener forwards title,
 * description and icon URL on success, and maps failures to a TkAdError that is delivered on the
 * UI thread. Once isReady is true, loadInto and fillView inflate a big or a medium layout, fill in
 * the available assets and the SDK's primary view, and bind the call-to-action button. A button
 * click is reported only if the render call armed clickPending through its autoClose argument, and
 * it is handled on the UI thread.
 */
package com.pririvan.tkmob.adsource.inmobi;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.applovin.sdk.AppLovinSdkUtils;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;

public class InMobiNativeAdapter extends NativeListAdapter {

    /**
     * Set by load. release destroys it and then clears it. The render methods dereference it only
     * after isReady has confirmed it is non-null and ready.
     */
    private InMobiNative nativeAd;
    /**
     * Armed by loadInto or fillView from autoClose and consumed by the first call-to-action click.
     * Example: fillView(ctx, c, true) followed by two taps reports one click, while fillView(ctx,
     * c, false) makes taps report nothing.
     */
    private boolean clickPending = false;
    /**
     * Set by load and cleared by release. The click handlers and onAdLoadSucceeded call it without
     * a null check, and only deliverError checks it.
     */
    private NativeListAdListener callback;
    /**
     * One listener instance is reused for every InMobiNative this adapter creates. Apart from
     * success and failure, its callbacks only log.
     */
    private NativeAdEventListener adListener = new NativeAdEventListener() {
        @Override
        public void onAdLoadSucceeded(InMobiNative inMobiNative) {
            // A success callback that arrives without an ad object is treated as a server error
            // and reported through the UI-thread error path.
            if (inMobiNative == null) {
                Logger.warn("InMobi, LoadSucceeded, receive Ad is null");
                notifyError(TkAdError.SERVER_ERROR);
                return;
            }
            Logger.debug("InMobi, LoadSucceeded");

            Logger.debug("InMobi, Title: " + inMobiNative.getAdTitle());
            Logger.debug("InMobi, Description: " + inMobiNative.getAdDescription());
            Logger.debug("InMobi, IconUrl: " + inMobiNative.getAdIconUrl());
            Logger.debug("InMobi, Rating: " + inMobiNative.getAdRating());
            Logger.debug("InMobi, CtaText: " + inMobiNative.getAdCtaText());

            // The fourth argument is always passed as null. The callback is used without a null
            // check, so load must have set it before nativeAd.load().
            callback.onAdLoaded(
                    inMobiNative.getAdTitle(),
                    inMobiNative.getAdDescription(),
                    inMobiNative.getAdIconUrl(),
                    null
            );
        }

        @Override
        public void onAdClicked(InMobiNative inMobiNative) {
            Logger.debug("InMobi, Clicked");
        }

        @Override
        public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
            Logger.debug("InMobi, FullScreenDismissed");
        }

        @Override
        public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
            Logger.debug("InMobi, FullScreenDisplayed");
        }

        @Override
        public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
            Logger.debug("InMobi, FullScreenWillDisplay");
        }

        @Override
        public void onAdImpressed(InMobiNative inMobiNative) {
            Logger.debug("InMobi, Impressed");
        }

        @Override
        public void onAdReceived(InMobiNative inMobiNative) {
            Logger.debug("InMobi, Received");
        }

        @Override
        public void onAdStatusChanged(InMobiNative inMobiNative) {
            Logger.debug("InMobi, StatusChanged");
        }

        @Override
        public void onRequestPayloadCreated(byte[] bytes) {
            Logger.debug("InMobi, RequestPayloadCreated");
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
            Logger.debug("InMobi, RequestPayloadCreationFailed: " + inMobiAdRequestStatus.getMessage());
        }

        @Override
        public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
            Logger.debug("InMobi, UserWillLeaveApplication");
        }

        @Override
        public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
            Logger.debug("InMobi, LoadFailed: " + inMobiAdRequestStatus.getStatusCode() + ", " + inMobiAdRequestStatus.getMessage());
            // The SDK status code is translated to an TkAdError by InMobiHelper.mapStatusCode.
            notifyError(InMobiHelper.mapStatusCode(inMobiAdRequestStatus.getStatusCode()));
        }
    };

    /**
     * Runs on the UI thread. It asks the SDK to record the click and open the landing page,
     * notifies the callback, then disarms so that later taps do nothing.
     */
    private void reportClick() {
        if (clickPending) {
            nativeAd.reportAdClickAndOpenLandingPage();
            callback.onAdClicked();
            clickPending = false;
        }
    }

    /**
     * Performs the same steps as reportClick, but is reached from the medium layout's button.
     */
    private void reportClickFromMedium() {
        if (clickPending) {
            nativeAd.reportAdClickAndOpenLandingPage();
            callback.onAdClicked();
            clickPending = false;
        }
    }

    /**
     * Posts the big layout's click to the UI thread through AppLovin's helper before reporting it.
     */
    private void onBigAdClick(View v) {
        AppLovinSdkUtils.runOnUiThread(this::reportClick);
    }

    private void onMediumAdClick(View v) {
        AppLovinSdkUtils.runOnUiThread(this::reportClickFromMedium);
    }

    /**
     * SDK errors are posted to the UI thread. deliverError then drops the error if release has
     * already cleared the callback.
     */
    private void notifyError(TkAdError error) {
        AppLovinSdkUtils.runOnUiThread(() -> deliverError(error));
    }

    private void deliverError(TkAdError error) {
        if (callback != null) {
            callback.onAdFailed(error);
        }
    }

    /**
     * The ad is destroyed before its reference is dropped. After this, isReady is false until
     * load runs again.
     */
    @Override
    public void release() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        clickPending = false;
        callback = null;
    }

    @Override
    public boolean loadInto(
            Context context,
            FrameLayout bigContainer,
            @ColorInt int bigAdTextColor,
            boolean autoClose) {
        // When no ready ad exists, the method returns false and leaves the container untouched.
        if (!isReady()) {
            Logger.warn("InMobi, NativeAd not loaded");
            return false;
        }

        clickPending = autoClose;
        // Inflated without a parent. The view is attached to bigContainer only at the end, after
        // the container's old content has been removed.
        View adView = View.inflate(context, R.layout.view_big_native_ad_inmobi, null);
        ImageView iconImageView = adView.findViewById(R.id.app_icon);
        TextView headlineTextView = adView.findViewById(R.id.headline);
        TextView bodyTextView = adView.findViewById(R.id.body);
        FrameLayout mediaView = adView.findViewById(R.id.media_container);
        Button callToActionButton = adView.findViewById(R.id.call_to_action);

        // A missing asset is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (nativeAd.getAdIconUrl() == null) {
            iconImageView.setVisibility(View.INVISIBLE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(nativeAd.getAdIconUrl(), iconImageView);
        }

        if (nativeAd.getAdTitle() == null) {
            headlineTextView.setVisibility(View.INVISIBLE);
        } else {
            headlineTextView.setVisibility(View.VISIBLE);
            headlineTextView.setText(nativeAd.getAdTitle());
            // bigAdTextColor is applied to the headline, the body and the button text.
            headlineTextView.setTextColor(bigAdTextColor);
        }

        if (nativeAd.getAdDescription() == null) {
            bodyTextView.setVisibility(View.INVISIBLE);
        } else {
            bodyTextView.setVisibility(View.VISIBLE);
            bodyTextView.setText(nativeAd.getAdDescription());
            bodyTextView.setTextColor(bigAdTextColor);
        }

        // Requests the SDK's primary media view sized to the screen width reported by
        // InMobiHelper. A null result leaves the media container empty and only logs.
        View view = nativeAd.getPrimaryViewOfWidth(context, mediaView, bigContainer, InMobiHelper.getScreenWidth(context));
        if (view != null) {
            mediaView.addView(view);
        } else {
            Logger.warn("Facebook, get native mediaView is null");
        }

        callToActionButton.setText(nativeAd.getAdCtaText());
        callToActionButton.setTextColor(bigAdTextColor);

        // The button is restyled only for white text: its minimum heights are zeroed and the
        // btn_press background is set. With any other color it keeps the layout's own styling.
        if (bigAdTextColor == Color.WHITE) {
            callToActionButton.setMinHeight(0);
            callToActionButton.setMinimumHeight(0);
            callToActionButton.setBackground(context.getResources().getDrawable(R.drawable.btn_press));
        }
        callToActionButton.setOnClickListener(this::onBigAdClick);
        // Clearing the container first means that a repeated call replaces the previously rendered
        // ad view rather than stacking another one.
        bigContainer.removeAllViews();
        bigContainer.addView(adView);

        return true;
    }

    @Override
    public boolean fillView(Context context, FrameLayout mediumContainer, boolean autoClose) {
        // The medium variant follows the same steps as loadInto, but applies no text color or
        // button restyle and routes clicks through onMediumAdClick.
        if (!isReady()) {
            Logger.warn("InMobi, NativeAd not loaded");
            return false;
        }

        clickPending = autoClose;
        View adView = View.inflate(context, R.layout.view_medium_native_ad_inmobi, null);
        ImageView iconImageView = adView.findViewById(R.id.app_icon);
        TextView headlineTextView = adView.findViewById(R.id.headline);
        TextView bodyTextView = adView.findViewById(R.id.body);
        FrameLayout mediaView = adView.findViewById(R.id.media_container);
        Button callToActionButton = adView.findViewById(R.id.call_to_action);

        if (nativeAd.getAdIconUrl() == null) {
            iconImageView.setVisibility(View.INVISIBLE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(nativeAd.getAdIconUrl(), iconImageView);
        }

        if (nativeAd.getAdTitle() == null) {
            headlineTextView.setVisibility(View.INVISIBLE);
        } else {
            headlineTextView.setVisibility(View.VISIBLE);
            headlineTextView.setText(nativeAd.getAdTitle());
        }

        if (nativeAd.getAdDescription() == null) {
            bodyTextView.setVisibility(View.INVISIBLE);
        } else {
            bodyTextView.setVisibility(View.VISIBLE);
            bodyTextView.setText(nativeAd.getAdDescription());
        }

        View view = nativeAd.getPrimaryViewOfWidth(context, mediaView, mediumContainer, InMobiHelper.getScreenWidth(context));
        if (view != null) {
            mediaView.addView(view);
        } else {
            Logger.warn("Facebook, get native mediaView is null");
        }

        callToActionButton.setText(nativeAd.getAdCtaText());
        callToActionButton.setOnClickListener(this::onMediumAdClick);
        mediumContainer.removeAllViews();
        mediumContainer.addView(adView);

        return true;
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    @Override
    public boolean isReady() {
        // Readiness comes from the SDK, so a freshly created InMobiNative whose load is still
        // pending is not ready.
        return nativeAd != null && nativeAd.isReady();
    }

    @Override
    public void load(Context context, NativeListAdListener listener, Bundle serverExtras) {
        // Each call replaces the callback, then replaces nativeAd with a new InMobiNative bound to
        // adListener. destroy is called only from release.
        callback = listener;

        long placementId = InMobiHelper.getPlacementId(serverExtras);
        InMobiHelper.initialize(context, serverExtras);
        nativeAd = new InMobiNative(context, placementId, adListener);
        nativeAd.load();
    }

    @Override
    public boolean attachTo(Context context, FrameLayout destContainer, boolean autoClose) {
        // Returns false, and this adapter never renders through attachTo. Ads are shown only
        // through loadInto and fillView.
        return false;
    }

    @Override
    public boolean addTo(Context context, RelativeLayout destContainer) {
        // Likewise returns false, so the RelativeLayout path renders nothing.
        return false;
    }
}
