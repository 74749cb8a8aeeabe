/*
 * Adapts StartApp native ads to the NativeListAdapter contract, acting as the load listener for
 * the request and the display listener for registered views. load stores the listener and requests
 * one ad. onReceiveAd copies the SDK's list into nativeAds and reports the first entry's title,
 * description and secondary image URL through onAdLoaded. isReady becomes true once that list has
 * an element. loadInto, attachTo, addTo and fillView each inflate a different layout, fill it from
 * nativeAds.get(0), register it with the SDK and replace the target container's contents. release
 * clears the ad, the list and the listener, so every render method then returns false.
 */
package com.pririvan.tkmob.adsource.startapp;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdDisplayListener;
import com.startapp.sdk.ads.nativead.NativeAdInterface;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAdapter extends NativeListAdapter implements AdEventListener, NativeAdDisplayListener {


    /**
     * Kept so onReceiveAd can read the list from the instance that made the latest request; null
     * after release.
     */
    private StartAppNativeAd nativeAd;
    /**
     * Set only in onReceiveAd, and only element 0 is ever read; the render methods depend on
     * isReady to guard against null or empty.
     */
    private ArrayList<NativeAdDetails> nativeAds;
    private NativeListAdListener listener;


    @Override
    public void release() {
        // Clearing nativeAd makes a late onReceiveAd return early, and clearing nativeAds makes
        // isReady false.
        listener = null;
        nativeAds = null;
        nativeAd = null;
    }

    /**
     * Big-layout variant. Unlike attachTo, addTo and fillView, it paints the headline, body and
     * call-to-action in the given color.
     */
    @Override
    public boolean loadInto(Context context, FrameLayout frame, @ColorInt int color, boolean fullScreenWidth) {

        // Each render method returns false and leaves its container untouched when no ad is
        // stored.
        if (!isReady()) {
            Logger.warn("StartApp, installBigAd not loaded");
            return false;
        }

        View backLayout = View.inflate(context, R.layout.view_big_native_ad_startapp, null);

        // Ad assets
        ImageView icon = backLayout.findViewById(R.id.app_icon);
        ImageView image = backLayout.findViewById(R.id.media_container);
        TextView headline = backLayout.findViewById(R.id.headline);
        TextView body = backLayout.findViewById(R.id.body);
        TextView cta = backLayout.findViewById(R.id.call_to_action);

        NativeAdDetails banner = nativeAds.get(0);


        // The icon is hidden when the secondary URL is null or empty, whereas the title, image and
        // description below are hidden only when null.
        if (TextUtils.isEmpty(banner.getSecondaryImageUrl())) {
            // INVISIBLE keeps the view's space in the layout, so the arrangement stays the same
            // when an asset is missing.
            icon.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadImage(banner.getSecondaryImageUrl(), icon);
        }

        if (banner.getTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(banner.getTitle());
            headline.setTextColor(color);
        }

        if (banner.getImageUrl() == null) {
            image.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadLargeImage(banner.getImageUrl(), image);
        }

        if (banner.getDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(banner.getDescription());
            body.setTextColor(color);

        }

        // isApp chooses "Install" for app ads and "Open" for any other ad.
        if (banner.isApp()) {
            cta.setText("Install");
        } else {
            cta.setText("Open");
        }
        cta.setTextColor(color);

        // Only an exact match with Color.WHITE zeroes both minimum heights and swaps in the
        // btn_press background; any other color keeps the layout's own button style.
        if (color == Color.WHITE) {
            cta.setMinHeight(0);
            cta.setMinimumHeight(0);
            cta.setBackground(context.getResources().getDrawable(R.drawable.btn_press));
        }

        // Only the call-to-action view is registered for clicks
        ArrayList<View> clickableViewList = new ArrayList<>();
        clickableViewList.add(cta);


        // Register views for interaction
        banner.registerViewForInteraction(backLayout, clickableViewList, this);

        // Clearing first leaves the frame holding only the new ad view, even when a render method
        // is called again on the same frame.
        frame.removeAllViews();
        frame.addView(backLayout);


        return true;
    }

    /**
     * Dialog variant. Text keeps the layout's colors, and the description gets an "AD | " prefix;
     * for example, "Fast VPN" becomes "AD | Fast VPN".
     */
    @Override
    public boolean attachTo(Context context, FrameLayout frame, boolean fullScreenWidth) {

        if (!isReady()) {
            Logger.warn("StartApp, installDialogMediumAd not loaded");
            return false;
        }


        View backLayout = View.inflate(context, R.layout.view_dialog_native_ad_startapp, null);


        // Ad assets
        ImageView icon = backLayout.findViewById(R.id.app_icon);
        ImageView image = backLayout.findViewById(R.id.media_container);
        TextView headline = backLayout.findViewById(R.id.headline);
        TextView body = backLayout.findViewById(R.id.body);
        TextView cta = backLayout.findViewById(R.id.call_to_action);


        NativeAdDetails banner = nativeAds.get(0);


        // Same asset checks as loadInto, including the empty-URL rule for the icon.
        if (TextUtils.isEmpty(banner.getSecondaryImageUrl())) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadImage(banner.getSecondaryImageUrl(), icon);
        }

        if (banner.getTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(banner.getTitle());
        }

        if (banner.getImageUrl() == null) {
            image.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadLargeImage(banner.getImageUrl(), image);
        }

        if (banner.getDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText("AD | " + banner.getDescription());

        }

        if (banner.isApp()) {
            cta.setText("Install");
        } else {
            cta.setText("Open");
        }


        // Only the call-to-action view is registered for clicks
        ArrayList<View> clickableViewList = new ArrayList<>();
        clickableViewList.add(cta);


        // Register views for interaction
        banner.registerViewForInteraction(backLayout, clickableViewList, this);

        frame.removeAllViews();
        frame.addView(backLayout);

        return true;
    }

    /**
     * Same filling as attachTo, but it uses the rectangle layout and places the result in a
     * RelativeLayout instead of a FrameLayout.
     */
    @Override
    public boolean addTo(Context context, RelativeLayout relativeLayout) {
        if (!isReady()) {
            Logger.warn("StartApp, installDialogMediumAd not loaded");
            return false;
        }


        View backLayout = View.inflate(context, R.layout.view_rectangle_native_ad_startapp, null);


        // Ad assets
        ImageView icon = backLayout.findViewById(R.id.app_icon);
        ImageView image = backLayout.findViewById(R.id.media_container);
        TextView headline = backLayout.findViewById(R.id.headline);
        TextView body = backLayout.findViewById(R.id.body);
        TextView cta = backLayout.findViewById(R.id.call_to_action);


        NativeAdDetails banner = nativeAds.get(0);


        if (TextUtils.isEmpty(banner.getSecondaryImageUrl())) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadImage(banner.getSecondaryImageUrl(), icon);
        }

        if (banner.getTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(banner.getTitle());
        }

        if (banner.getImageUrl() == null) {
            image.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadLargeImage(banner.getImageUrl(), image);
        }

        if (banner.getDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText("AD | " + banner.getDescription());

        }

        if (banner.isApp()) {
            cta.setText("Install");
        } else {
            cta.setText("Open");
        }


        // Only the call-to-action view is registered for clicks
        ArrayList<View> clickableViewList = new ArrayList<>();
        clickableViewList.add(cta);


        // Register views for interaction
        banner.registerViewForInteraction(backLayout, clickableViewList, this);

        relativeLayout.removeAllViews();
        relativeLayout.addView(backLayout);

        return true;
    }

    /**
     * Medium variant: the layout's own colors and the plain description with no prefix.
     */
    @Override
    public boolean fillView(Context context, FrameLayout frame, boolean fullScreenWidth) {
        if (!isReady()) {
            Logger.warn("StartApp, NativeinstallMediumAdAd not loaded");
            return false;
        }

        View backLayout = View.inflate(context, R.layout.view_medium_native_ad_startapp, null);

        // Ad assets
        ImageView icon = backLayout.findViewById(R.id.app_icon);
        ImageView image = backLayout.findViewById(R.id.media_container);
        TextView headline = backLayout.findViewById(R.id.headline);
        TextView body = backLayout.findViewById(R.id.body);
        TextView cta = backLayout.findViewById(R.id.call_to_action);

        NativeAdDetails banner = nativeAds.get(0);


        if (TextUtils.isEmpty(banner.getSecondaryImageUrl())) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadImage(banner.getSecondaryImageUrl(), icon);
        }

        if (banner.getTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(banner.getTitle());
        }

        if (banner.getImageUrl() == null) {
            image.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadLargeImage(banner.getImageUrl(), image);
        }

        if (banner.getDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(banner.getDescription());
        }

        if (banner.isApp()) {
            cta.setText("Install");
        } else {
            cta.setText("Open");
        }


        ArrayList<View> clickableViewList = new ArrayList<>();
        clickableViewList.add(cta);
        // Register views for interaction
        banner.registerViewForInteraction(backLayout, clickableViewList, this);

        frame.removeAllViews();
        frame.addView(backLayout);

        return true;

    }


    /**
     * True only when onReceiveAd has stored a non-empty list and release has not cleared it since.
     */
    @Override
    public boolean isReady() {
        return nativeAds != null && nativeAds.size() > 0;
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    /**
     * A null extras or a null listener ends the call with only a log line and no callback to the
     * caller.
     */
    @Override
    public void load(Context context, NativeListAdListener listener, Bundle extras) {
        if (extras == null) {
            Logger.error("StartApp, native load params is null");
            return;
        }

        if (listener == null) {
            Logger.error("StartApp, native load listener is null");
            return;
        }

        this.listener = listener;

        Logger.debug("StartApp, native load ");

        // Each call creates a new StartAppNativeAd and replaces the previous one, so onReceiveAd
        // reads the list from the latest request.
        nativeAd = new StartAppNativeAd(context);


        // Bitmaps are not downloaded here, so every render method fetches its images from the URLs
        // through ImageLoader.
        NativeAdPreferences adPrefs = new NativeAdPreferences()
                .setAdsNumber(1)    // Load one ad
                .setPrimaryImageSize(4)     // primary image size
                .setSecondaryImageSize(2)   // secondary image size
                .setAutoBitmapDownload(false);  //Don't auto-download AdDetails bitmaps


        // This call sends the request's onReceiveAd or onFailedToReceiveAd back to this object.
        nativeAd.loadAd(adPrefs, this);
    }

    /**
     * This is the only display event passed to the listener; the displayed, hidden and
     * not-displayed events are only logged.
     */
    @Override
    public void adClicked(NativeAdInterface nativeAdInterface) {
        Logger.debug("StartApp, onAdClick");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void adDisplayed(NativeAdInterface nativeAdInterface) {
        Logger.debug("StartApp, native adDisplayed ");
    }

    @Override
    public void adHidden(NativeAdInterface nativeAdInterface) {
        Logger.debug("StartApp, native adHidden ");
    }

    @Override
    public void adNotDisplayed(NativeAdInterface nativeAdInterface) {
        Logger.debug("StartApp, native adNotDisplayed ");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad) {
        // The SDK's error message is wrapped in a TkAdError with a fixed code before it reaches
        // the listener.
        Logger.error("StartApp, native onFailedToReceiveAd: " + ad.getErrorMessage());
        if (listener != null) {
            listener.onAdFailed(new TkAdError(1111, ad.getErrorMessage()));
        }
    }

    @Override
    public void onReceiveAd(Ad ad) {

        // nativeAd is null after release, so a response that arrives then is dropped and nativeAds
        // stays null.
        if (nativeAd == null) {
            Logger.debug("StartApp, native onReceiveAd after release");
            return;
        }
        // The list is stored before the listener check, so isReady can become true even when no
        // listener is there to be told.
        nativeAds = nativeAd.getNativeAds();    // get NativeAds list

        if (listener == null) {
            Logger.error("StartApp, native onReceiveAd mNativeAdListener is null");
            return;
        }
        // A null or empty list is reported as NO_FILL, and isReady stays false.
        if (nativeAds == null || nativeAds.isEmpty()) {
            listener.onAdFailed(TkAdError.NO_FILL);
            Logger.error("StartApp, native onReceiveAd mAds is null");
            return;
        }

        Logger.debug("StartApp, native onReceiveAd size: " + nativeAds.size());

        NativeAdDetails firstAd = nativeAds.get(0);

        Logger.debug("StartApp,  onReceiveAd getTitle: " + firstAd.getTitle());
        Logger.debug("StartApp,  onReceiveAd getDescription: " + firstAd.getDescription());
        Logger.debug("StartApp,  onReceiveAd getImageUrl: " + firstAd.getImageUrl());
        Logger.debug("StartApp,  onReceiveAd getSecondaryImageUrl: " + firstAd.getSecondaryImageUrl());

        // Only the first ad's fields are passed on, with the icon taken from the secondary image
        // URL; the fourth argument is always null.
        listener.onAdLoaded(firstAd.getTitle(), firstAd.getDescription(), firstAd.getSecondaryImageUrl(), null);
    }
}
