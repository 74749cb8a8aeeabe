/*
 * Loads one Audience Network native ad at a time and renders it into one of four layouts. load()
 * first releases any earlier ad and stores the listener. It then builds a NativeAd for the
 * placement, initializes the network SDK (turning on test settings if the flag is set), and only
 * then calls loadAd. The shared nativeAdListener reports success, failure and clicks back to
 * adapterListener and stamps loadTime, which isReady uses together with the SDK's loaded and
 * invalidated state. Each render method inflates its own layout, fills in the text, registers the
 * views for interaction and swaps the result into the caller's container. It also sets
 * viewRegistered, which lets the next click through to the listener.
 */
package com.pririvan.tkmob.adsource.facebook;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FacebookNativeAdapter extends NativeListAdapter {

    /**
     * Stays null before the first load and after release(); loadAd, isReady and the listener
     * callbacks all check it.
     */
    private NativeAd nativeAd;
    /**
     * Epoch milliseconds taken in onAdLoaded; isReady hands it to TkMobUtils.isWithin3Hours.
     */
    private long loadTime;
    /**
     * Set by each render method and cleared on a new load and after the first forwarded click, so
     * onAdClicked forwards at most one click per registration.
     */
    private boolean viewRegistered = false;

    /**
     * Holds the CTA button of the most recent render; each render method overwrites it.
     */
    private Button callToActionButton;
    /**
     * Set in load() and nulled in release(); every callback checks it for null, so callbacks that
     * arrive after release() report nothing.
     */
    private NativeListAdListener adapterListener;

    /**
     * When the SDK is already initialized, the callback runs at once on the calling thread;
     * otherwise it runs from the init listener.
     */
    private void initialize(Context context, Bundle serverParameters, final FacebookInitCallback callback) {
        if (AudienceNetworkAds.isInitialized(context)) {
            callback.onInitialized();
            return;
        }
        // Test settings are applied only on the path where the SDK is not yet initialized, so the
        // flag only takes effect on the first initialization.
        if (FacebookAdHelper.isTestMode(serverParameters)) {
            AdSettings.turnOnSDKDebugger(context);
            AdSettings.setDebugBuild(true);
            AdSettings.setTestAdType(AdSettings.TestAdType.DEFAULT);
        }
        AudienceNetworkAds.buildInitSettings(context)
                .withInitListener(result -> notifyInitialized(callback, result))
                .initialize();
    }

    /**
     * release() may have run between load() and the init callback; in that case nothing is loaded
     * and the listener hears nothing.
     */
    private void loadAd() {
        if (nativeAd != null) {
            Logger.debug("Facebook,NativeAd load Ad");
            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
        } else {
            Logger.debug("Facebook, NativeAdapter is destroyed, can not loadAd");
        }
    }

    // The init result is ignored; loading goes ahead either way.
    private static void notifyInitialized(FacebookInitCallback callback, AudienceNetworkAds.InitResult initAdResult) {
        callback.onInitialized();
    }

    /**
     * Destroys the SDK ad and drops the button and listener references; load() calls this before
     * starting over.
     */
    @Override
    public void release() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        callToActionButton = null;
        adapterListener = null;
    }

    /**
     * Renders into the large layout; of the four render methods it is the only one that applies
     * the text color and the white-button styling.
     */
    @Override
    public boolean loadInto(Context context, FrameLayout adPlaceholder, @ColorInt int color, boolean enableAdContainerClick) {
        if (!isReady()) {
            Logger.warn("Facebook, NativeAd not loaded or invalidated");
            return false;
        }
        // Detaches views registered by an earlier render of the same ad before new ones are
        // registered.
        nativeAd.unregisterView();


        // Create native UI using the ad metadata.

        View adView = View.inflate(context, R.layout.view_big_native_ad_facebook, null);
        // The NativeAdLayout is handed to AdOptionsView as the container for the ad choices
        // control.
        NativeAdLayout adContainer = adView.findViewById(R.id.native_ad_container);
        View nativeContainer = adView.findViewById(R.id.native_ad_layout);

        LinearLayout layoutAdChoices = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adContainer);
        // Clears the container first so the options view ends up as its only child, at index 0.
        layoutAdChoices.removeAllViews();
        layoutAdChoices.addView(adOptionsView, 0);

        MediaView nativeAdIcon = adView.findViewById(R.id.app_icon);

        TextView nativeAdTitle = adView.findViewById(R.id.headline);
        MediaView nativeAdMedia = adView.findViewById(R.id.media_container);
        TextView nativeAdBody = adView.findViewById(R.id.body);
        callToActionButton = (Button) adView.findViewById(R.id.call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        // The caller's color is applied to the title, the body and the CTA text.
        nativeAdTitle.setTextColor(color);
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdBody.setTextColor(color);

        // INVISIBLE, not GONE, so the button still takes its space in the layout when the ad has
        // no call to action.
        callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(nativeAd.getAdCallToAction());
        callToActionButton.setTextColor(color);
        // Only exactly Color.WHITE swaps in the btn_press background and zeroes the minimum
        // heights; any other color keeps the layout's button styling.
        if (color == Color.WHITE) {
            callToActionButton.setMinHeight(0);
            callToActionButton.setMinimumHeight(0);
            Drawable btnDrawable = context.getResources().getDrawable(R.drawable.btn_press);
            callToActionButton.setBackground(btnDrawable);
        }

        // The cover image is only logged here; the media view is filled by
        // registerViewForInteraction.
        NativeAdBase.Image adImg = nativeAd.getAdCoverImage();
        if (adImg != null) {
            Logger.debug("NativeAdBase.Image =======>> w: " + adImg.getWidth() + " h: " + adImg.getHeight());
        }

        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<View>(1);
        // The CTA button is the only view passed as clickable to registerViewForInteraction.
        clickableViews.add(callToActionButton);

        // Sets the button's clickable state from the caller's flag before the views are
        // registered.
        callToActionButton.setClickable(enableAdContainerClick);

        nativeAd.registerViewForInteraction(
                nativeContainer,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

        // Drops whatever the placeholder held, so a repeat render replaces the earlier ad view
        // rather than stacking on it.
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);
        // Allows onAdClicked to forward the next click.
        viewRegistered = true;
        return true;
    }

    /**
     * Does the same steps as loadInto but with the dialog layout, and with no text color or button
     * styling.
     */
    @Override
    public boolean attachTo(Context context, FrameLayout adPlaceholder, boolean enableAdContainerClick) {
        if (!isReady()) {
            Logger.warn("Facebook, NativeAd not loaded or invalidated");
            return false;
        }
        nativeAd.unregisterView();


        // Create native UI using the ad metadata.

        View adView = View.inflate(context, R.layout.view_dialog_native_ad_facebook, null);
        NativeAdLayout adContainer = adView.findViewById(R.id.native_ad_container);
        View nativeContainer = adView.findViewById(R.id.native_ad_layout);

        LinearLayout layoutAdChoices = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adContainer);
        layoutAdChoices.removeAllViews();
        layoutAdChoices.addView(adOptionsView, 0);

        MediaView nativeAdIcon = adView.findViewById(R.id.app_icon);

        TextView nativeAdTitle = adView.findViewById(R.id.headline);
        MediaView nativeAdMedia = adView.findViewById(R.id.media_container);
        TextView nativeAdBody = adView.findViewById(R.id.body);
        callToActionButton = (Button) adView.findViewById(R.id.call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());

        callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(nativeAd.getAdCallToAction());

        nativeAd.getAdCoverImage();

        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<View>(1);
        clickableViews.add(callToActionButton);

        callToActionButton.setClickable(enableAdContainerClick);

        nativeAd.registerViewForInteraction(
                nativeContainer,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);
        viewRegistered = true;
        return true;
    }

    /**
     * Renders into the rectangle layout inside a RelativeLayout; there is no click flag, and the
     * CTA is always made clickable.
     */
    @Override
    public boolean addTo(Context context, RelativeLayout parentContainerLayout) {
        if (!isReady()) {
            Logger.warn("Facebook, installRectangleAd NativeAd not loaded or invalidated");
            return false;
        }
        nativeAd.unregisterView();


        // Create native UI using the ad metadata.

        View adView = View.inflate(context, R.layout.view_rectangle_native_ad_facebook, null);
        NativeAdLayout adContainer = adView.findViewById(R.id.native_ad_container);
        View nativeContainer = adView.findViewById(R.id.native_ad_layout);

        LinearLayout layoutAdChoices = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adContainer);
        layoutAdChoices.removeAllViews();
        layoutAdChoices.addView(adOptionsView, 0);

        MediaView nativeAdIcon = adView.findViewById(R.id.app_icon);

        TextView nativeAdTitle = adView.findViewById(R.id.headline);
        MediaView nativeAdMedia = adView.findViewById(R.id.media_container);
        TextView nativeAdBody = adView.findViewById(R.id.body);
        callToActionButton = (Button) adView.findViewById(R.id.call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());

        callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(nativeAd.getAdCallToAction());

        nativeAd.getAdCoverImage();

        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<View>(1);
        clickableViews.add(callToActionButton);

        // This method has no flag, so the button is always made clickable.
        callToActionButton.setClickable(true);

        nativeAd.registerViewForInteraction(
                nativeContainer,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

        parentContainerLayout.removeAllViews();
        parentContainerLayout.addView(adView);
        viewRegistered = true;
        return true;
    }

    /**
     * Does the same steps as loadInto but with the medium layout, and with no text color or button
     * styling.
     */
    @Override
    public boolean fillView(Context context, FrameLayout fillView, boolean enableAdContainerClick) {
        if (!isReady()) {
            Logger.warn("Facebook, NativeAd not loaded or invalidated");
            return false;
        }
        nativeAd.unregisterView();


        // Create native UI using the ad metadata.

        View adView = View.inflate(context, R.layout.view_medium_native_ad_facebook, null);
        NativeAdLayout adContainer = adView.findViewById(R.id.native_ad_container);
        View nativeContainer = adView.findViewById(R.id.native_ad_layout);

        LinearLayout layoutAdChoices = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adContainer);
        layoutAdChoices.removeAllViews();
        layoutAdChoices.addView(adOptionsView, 0);

        MediaView nativeAdIcon = adView.findViewById(R.id.app_icon);

        TextView nativeAdTitle = adView.findViewById(R.id.headline);
        MediaView nativeAdMedia = adView.findViewById(R.id.media_container);
        TextView nativeAdBody = adView.findViewById(R.id.body);
        callToActionButton = (Button) adView.findViewById(R.id.call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());

        callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(nativeAd.getAdCallToAction());

        NativeAdBase.Image adImg = nativeAd.getAdCoverImage();
        if (adImg != null) {
            Logger.debug("NativeAdBase.Image =======>> w: " + adImg.getWidth() + " h: " + adImg.getHeight());
        }


        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<View>(1);
        clickableViews.add(callToActionButton);

        callToActionButton.setClickable(enableAdContainerClick);

        nativeAd.registerViewForInteraction(
                nativeContainer,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

        fillView.removeAllViews();
        fillView.addView(adView);
        viewRegistered = true;
        return true;
    }

    /**
     * All four checks must pass, and they are checked in order, so a null ad never reaches the SDK
     * calls. An ad stays not ready after its age check fails even though the SDK still reports it
     * as loaded.
     */
    @Override
    public boolean isReady() {
        return nativeAd != null
                && nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated()
                && TkMobUtils.isWithin3Hours(loadTime);
    }

    /**
     * Order matters: release() nulls adapterListener, so it must run before the new listener is
     * stored.
     */
    @Override
    public void load(Context context, NativeListAdListener loadedListener, Bundle serverParameters) {
        // make sure reset all other property value and recycle it correctly first.
        if (nativeAd != null) {
            release();
        }

        adapterListener = loadedListener;
        String placementId = FacebookAdHelper.getPlacementId(serverParameters);
        // The ad object exists before initialization begins, so the loadAd callback finds it set.
        nativeAd = new NativeAd(context, placementId);

        // Init facebook SDK and load facebook native ads
        initialize(context, serverParameters, this::loadAd);
    }

    /**
     * Returns an empty string, not the placement id used in load().
     */
    @Override
    public String getPlacementId() {
        return "";
    }

    /**
     * One listener instance serves every NativeAd this adapter creates, so callbacks for an ad
     * that has since been replaced also arrive here.
     */
    private NativeAdListener nativeAdListener = new NativeAdListener() {

        @Override
        public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
            Logger.debug("Facebook,NativeAd onMediaDownloaded");
        }

        // Maps the SDK error through FacebookAdHelper.toAdErrorCode before forwarding it; the
        // error is logged even when no listener is attached.
        @Override
        public void onError(Ad ad, AdError error) {
            // Native ad failed to load
            if (adapterListener != null) {
                adapterListener.onAdFailed(FacebookAdHelper.toAdErrorCode(error));
            }

            Logger.error("Facebook,NativeAd onError, " + error.getErrorCode() + ", " + error.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {

            // Only the ad this adapter requested counts as loaded.
            if (nativeAd == null || nativeAd != ad) {
                // A callback for an ad other than the current one is reported as INVALID_REQUEST
                // instead of as a success.
                Logger.warn("Facebook, Ad loaded is not a native ad");
                if (adapterListener != null) {
                    adapterListener.onAdFailed(TkAdError.INVALID_REQUEST);
                }
                return;
            }

            // A freshly loaded ad has no registered view yet, so no click is forwarded until a
            // render method runs.
            viewRegistered = false;

            Logger.debug("Facebook, onAdLoadSuccess, " + ad);
            Logger.debug("Facebook, AdvertiserName: " + nativeAd.getAdvertiserName());
            Logger.debug("Facebook, Headline: " + nativeAd.getAdHeadline());
            Logger.debug("Facebook, BodyText: " + nativeAd.getAdBodyText());
            Logger.debug("Facebook, SocialContext: " + nativeAd.getAdSocialContext());
            Logger.debug("Facebook, CallToAction: " + nativeAd.getAdCallToAction());
            Logger.debug("Facebook, ChoicesImageUrl: " + nativeAd.getAdChoicesImageUrl());
            Logger.debug("Facebook, ChoicesLinkUrl: " + nativeAd.getAdChoicesLinkUrl());
            Logger.debug("Facebook, ChoicesText: " + nativeAd.getAdChoicesText());
            Logger.debug("Facebook, UntrimmedBodyText: " + nativeAd.getAdUntrimmedBodyText());
            Logger.debug("Facebook, SponsoredTranslation: " + nativeAd.getSponsoredTranslation());

            // Stays null when the ad has no icon; the listener then receives a null icon URL, and
            // the fourth argument is always null.
            String iconUrl = null;
            if (nativeAd.getAdIcon() != null) {
                iconUrl = nativeAd.getAdIcon().getUrl();
            }

            // The load time is stamped before the listener is notified, so isReady already returns
            // true inside the listener's onAdLoaded.
            loadTime = new Date().getTime();
            if (adapterListener != null) {
                adapterListener.onAdLoaded(nativeAd.getAdvertiserName(),
                        nativeAd.getAdBodyText(),
                        iconUrl,
                        null);
            }
        }

        // Forwards only the first click after a render, and then unregisters the views; rendering
        // again re-registers them and re-arms forwarding.
        @Override
        public void onAdClicked(Ad ad) {

            Logger.debug("Facebook,NativeAd onAdClicked");
            if (adapterListener != null && viewRegistered) {
                adapterListener.onAdClicked();
                viewRegistered = false;
            }
            // The ad may already have been released by the time the click arrives.
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }
        }

        // Impressions are only logged and are not forwarded to the listener.
        @Override
        public void onLoggingImpression(Ad ad) {
            // Native ad impression
            Logger.debug("Facebook,NativeAd onLoggingImpression");
        }
    };

}
