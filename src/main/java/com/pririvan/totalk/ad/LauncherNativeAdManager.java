/*
 * Loads Google Mobile Ads native ads and binds them into the app's views, through one shared
 * instance that holds the current ad, its load time and the views it was last bound to.
 * loadNativeAd starts a single-ad request and stores the context. When onNativeAdLoaded fires, the
 * ad is kept and either placed into a container registered through setAdContainer or shown through
 * NativeAdDialogActivity, and a launch-ad change broadcast goes out no sooner than 3 seconds after
 * the request began. The banner, game-banner and call-banner installers bind the stored ad, or a
 * passed one, into other layouts, and each depends on a stored ad or context from an earlier
 * loadNativeAd. loadCallAds fetches a separate batch that feeds a Banner carousel.
 */
package com.pririvan.totalk.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AdmobAppOpenAdManager;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.ui.ad.NativeAdDialogActivity;
import com.pririvan.totalk.ui.dial.CallAdAdapter;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ScaleUtils;
import com.pririvan.totalk.view.GoogleAdNiceImage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.safedk.android.utils.Logger;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LauncherNativeAdManager implements NativeAd.OnNativeAdLoadedListener {
    @SuppressLint("StaticFieldLeak")
    private final static LauncherNativeAdManager instance = new LauncherNativeAdManager();

    public boolean bannerInstalled = false;
    public boolean nativeInstalled = false;
    /**
     * True from the moment loadNativeAd issues a request until the ad arrives or fails; it blocks
     * a second request and is the condition setAdContainer checks before accepting a container.
     */
    private boolean loading = false;
    /**
     * Starts true, but this class only ever sets it to false: after a load finishes, after a
     * failure, and whenever a banner or game banner is bound. Once false, a later load opens no
     * dialog.
     */
    public boolean showDialogOnLoad = true;
    public boolean gameBannerInstalled = false;
    /**
     * Set by installBannerAd; while true, onNativeAdLoaded opens no dialog.
     */
    public boolean bannerShown = false;
    /**
     * Copied from the showDialog argument of loadNativeAd; onAdInstalled is called only when this
     * is true.
     */
    public boolean needInstallListener = false;

    private NativeAd nativeAd;
    /**
     * The icon, headline, body, media and call-to-action views bound by installAdIntoContainer.
     * getTransitionOptions reuses them, and they stay set after destroy.
     */
    private ImageView iconView;
    private TextView headlineView;
    private TextView bodyView;
    private MediaView mediaView;
    private Button ctaButton;

    private long loadStartTime;
    private long bannerLoadTime;
    /**
     * Wall-clock time of the last successful load, used by isAdAvailable to judge the stored ad's
     * age.
     */
    private long nativeAdLoadedTime;
    /**
     * Loader for the call-ad batch; refreshCallBanner reads its loading state, and releaseCallAds
     * sets it to null.
     */
    private AdLoader adLoader;

    /**
     * Ads collected by loadCallAds, each destroyed and removed when the batch is reloaded or
     * released.
     */
    private final List<NativeAd> callAds = new ArrayList<>();
    private CallAdAdapter callAdAdapter;
    private Banner callAdBanner;

    private FrameLayout container;
    private NativeAdInstallListener installListener;
    private Context context;

    private LauncherNativeAdManager() {
    }

    public static LauncherNativeAdManager getInstance() {
        return instance;
    }

    /**
     * Inflates the main native-ad layout into container and binds the stored ad. It goes on only
     * when AppConfig reports VIP, a context exists, the stored ad is available and a container is
     * set; otherwise it returns without touching the container.
     */
    private void installAdIntoContainer() {
        if (!AppConfig.getInstance().isVip()) {
            return;
        }

        if (context == null ||
                !isAdAvailable() ||
                container == null) {
            return;
        }

        @SuppressLint("InflateParams")
        View adView = View.inflate(context, R.layout.view_launcher_native_ad_admob, null);
        // Applies ScaleUtils to the inflated tree before its child views are looked up.
        ScaleUtils.scale(adView);

        // Locate the view that will hold the ad, and more.
        NativeAdView adParentView = adView.findViewById(R.id.unified_native_ad_view);
        iconView = adView.findViewById(R.id.app_icon);
        headlineView = adView.findViewById(R.id.headline);
        bodyView = adView.findViewById(R.id.body);
        mediaView = adView.findViewById(R.id.media_container);
        RatingBar mRatingBar = adView.findViewById(R.id.rating_bar);
        ctaButton = adView.findViewById(R.id.call_to_action);

        container.setVisibility(View.VISIBLE);

        // Local copy, so every field below comes from one ad even if the stored one is replaced
        // later.
        NativeAd nativeAd = this.nativeAd;

        // A missing asset is hidden as INVISIBLE, so it keeps its space, and is not registered
        // with the NativeAdView; present assets are registered and filled.
        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setIconView(iconView);
            iconView.setVisibility(View.VISIBLE);

            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), iconView);
        }

        if (nativeAd.getHeadline() == null) {
            headlineView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setHeadlineView(headlineView);
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(nativeAd.getHeadline());
        }

        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setBodyView(bodyView);
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(nativeAd.getBody());
        }

        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        adParentView.setMediaView(mediaView);

        // A null or non-positive rating hides the bar with GONE, so it takes no space.
        if (nativeAd.getStarRating() == null ||
                nativeAd.getStarRating() <= 0) {
            mRatingBar.setVisibility(View.GONE);
        } else {
            adParentView.setStarRatingView(mRatingBar);
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(nativeAd.getStarRating().floatValue());
        }

        adParentView.setCallToActionView(ctaButton);
        ctaButton.setText(nativeAd.getCallToAction());
        // setNativeAd comes after every asset view is registered, so the ad is bound to the full
        // set.
        adParentView.setNativeAd(nativeAd);

        // Any earlier ad view is removed first, so the container holds only this one.
        container.removeAllViews();
        container.addView(adView);

        // onAdInstalled fires only if the load that set needInstallListener asked for it.
        if (installListener != null &&
                needInstallListener) {
            installListener.onAdInstalled();
        }

        nativeInstalled = true;
    }

    /**
     * Called once for each ad the call-ad loader returns. The carousel is refreshed each time, but
     * it only rebuilds once loading ends.
     */
    private void addCallAd(NativeAd nativeAd) {
        callAds.add(nativeAd);
        refreshCallBanner();
    }

    /**
     * Rebuilds the carousel adapter from callAds only when a Banner is attached and the loader has
     * stopped loading. With loadAds asking for 4 ads, the first three arrivals leave the carousel
     * alone, and the last one, or a later setCallAdBanner, installs all of them.
     */
    private void refreshCallBanner() {
        if (adLoader != null) {
            AppLog.debug("LauncherNative,loadCallAd success isLoading: " + adLoader.isLoading());
        }

        if (callAdBanner != null &&
                adLoader != null &&
                !adLoader.isLoading()) {
            callAdAdapter = new CallAdAdapter(App.instance(), callAds);
            callAdBanner.setAdapter(callAdAdapter);
            callAdBanner.start();
            AppLog.debug("LauncherNative,loadCallAd install: " + callAds.size());
        }
    }

    /**
     * Destroys the carousel and every collected call ad. Clearing adLoader turns later
     * refreshCallBanner calls into no-ops until loadCallAds runs again.
     */
    public void releaseCallAds() {
        if (callAdBanner != null) {
            callAdBanner.destroy();
            callAdBanner = null;
        }

        for (NativeAd ad : callAds) {
            ad.destroy();
        }
        callAds.clear();
        adLoader = null;
    }

    /**
     * Drops the container and listener and resets nativeInstalled. The stored ad, context and
     * bound views are kept, so isAdAvailable can still return true afterwards.
     */
    public void destroy() {
        try {
            AppLog.error("LauncherNative, destroy");

            clearContainer();
            nativeInstalled = false;
        } catch (Exception e) {
            AppLog.error("LauncherNative, destroy e: " + e);
        }
    }

    /**
     * Forgets where to place the ad, so a load that completes later skips installAdIntoContainer.
     */
    public void clearContainer() {
        container = null;
        installListener = null;
    }

    /**
     * Builds a shared-element transition from the five views last bound by installAdIntoContainer,
     * using the names app_icon, headline, body, media_container and call_to_action. It returns
     * null if that method has never bound an icon.
     */
    public ActivityOptions getTransitionOptions(Activity activity) {
        if (iconView == null) {
            return null;
        }

        return ActivityOptions.makeSceneTransitionAnimation(activity,
                Pair.create(iconView, "app_icon"),
                Pair.create(headlineView, "headline"),
                Pair.create(bodyView, "body"),
                Pair.create(mediaView, "media_container"),
                Pair.create(ctaButton, "call_to_action"));
    }

    public long getBannerLoadTime() {
        return bannerLoadTime;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    /**
     * Inflates the banner layout into mBannerAdLayout and binds the stored ad. It returns false,
     * changing nothing, when no ad is available, the layout is null or already has children, or
     * context is null.
     */
    public boolean installBannerAd(Context context, LinearLayout mBannerAdLayout) {
        if (!isAdAvailable()) {
            AppLog.error("LauncherNative, installBannerAd  mAd is 0");
            return false;
        }

        if (mBannerAdLayout == null) {
            AppLog.error("LauncherNative, installBannerAd  mBannerAdLayout is null");
            return false;
        }

        if (mBannerAdLayout.getChildCount() > 0) {
            AppLog.error("LauncherNative, installBannerAd  mBannerAdLayout has Child");
            return false;
        }

        if (context == null) {
            AppLog.error("LauncherNative, installBannerAd  mContext is null");
            return false;
        }

        showDialogOnLoad = false;
        // Marks a banner as shown so that onNativeAdLoaded opens no dialog from now on.
        bannerShown = true;

        // Locate the view that will hold the ad, and more.
        @SuppressLint("InflateParams")
        View adView = View.inflate(context, R.layout.view_launcher_banner_ad_admob, null);
        NativeAdView adParentView = adView.findViewById(R.id.unified_native_ad_view);
        ImageView iconView = adView.findViewById(R.id.app_icon);
        TextView headlineView = adView.findViewById(R.id.headline);
        TextView bodyView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button ctaButton = adView.findViewById(R.id.call_to_action);

        NativeAd nativeAd = this.nativeAd;

        // Unlike the container layout, the icon is always registered and shown here, with a
        // bundled default image when the ad has no icon.
        adParentView.setIconView(iconView);
        iconView.setVisibility(View.VISIBLE);
        if (nativeAd.getIcon() != null) {
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), iconView);
        } else {
            iconView.setImageResource(R.drawable.game_default_img);
        }

        // Headline and body are set even when null, so this layout never hides them.
        adParentView.setHeadlineView(headlineView);
        headlineView.setVisibility(View.VISIBLE);
        headlineView.setText(nativeAd.getHeadline());

        adParentView.setBodyView(bodyView);
        bodyView.setVisibility(View.VISIBLE);
        bodyView.setText(nativeAd.getBody());

        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        adParentView.setMediaView(mediaView);

        adParentView.setCallToActionView(ctaButton);
        ctaButton.setText(nativeAd.getCallToAction());
        adParentView.setNativeAd(nativeAd);

        mBannerAdLayout.removeAllViews();
        mBannerAdLayout.addView(adView);

        AppLog.debug("LauncherNative, initBannerAD  success");
        bannerInstalled = true;
        // Recorded so getBannerLoadTime can report when the banner was last filled.
        bannerLoadTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Binds the stored ad into a NativeAdView the caller already inflated, not a new one. Unlike
     * installBannerAd, it does not check for existing children, set bannerShown or add any view,
     * and it reads the context stored by loadNativeAd.
     */
    public boolean bindBannerView(NativeAdView adParentView) {
        if (!isAdAvailable()) {
            AppLog.error("LauncherNative, installBannerAd  mAd is 0");
            return false;
        }

        if (adParentView == null) {
            AppLog.error("LauncherNative, installBannerAd  mBannerAdLayout is null");
            return false;
        }

        if (context == null) {
            AppLog.error("LauncherNative, installBannerAd  mContext is null");
            return false;
        }

        showDialogOnLoad = false;

        // Locate the view that will hold the ad, and more.
        ImageView iconView = adParentView.findViewById(R.id.app_icon);
        TextView headlineView = adParentView.findViewById(R.id.headline);
        TextView bodyView = adParentView.findViewById(R.id.body);
        MediaView mediaView = adParentView.findViewById(R.id.media_container);
        Button ctaButton = adParentView.findViewById(R.id.call_to_action);

        NativeAd nativeAd = this.nativeAd;

        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setIconView(iconView);
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageUri(nativeAd.getIcon().getUri(), iconView);
        }

        if (nativeAd.getHeadline() == null) {
            headlineView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setHeadlineView(headlineView);
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(nativeAd.getHeadline());
        }

        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setBodyView(bodyView);
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(nativeAd.getBody());
        }

        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        adParentView.setMediaView(mediaView);
        adParentView.setCallToActionView(ctaButton);
        ctaButton.setText(nativeAd.getCallToAction());
        adParentView.setNativeAd(nativeAd);

        AppLog.debug("LauncherNative, initBannerAD  success");
        bannerInstalled = true;
        bannerLoadTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Binds the given ad, not the stored one, into a call-banner layout: style 1 picks the first
     * layout and any other value the second. It has no availability or null checks and inflates
     * with the context stored by loadNativeAd.
     */
    public void installCallBanner(ViewGroup callAdContainer, NativeAd ad, int style) {
        @SuppressLint("InflateParams")
        View adView;
        if (style == 1) {
            adView = View.inflate(context, R.layout.view_launcher_call_banner_ad_admob, null);
        } else {
            adView = View.inflate(context, R.layout.view_launcher_call_banner_ad_admob_2, null);
        }
        NativeAdView adParentView = adView.findViewById(R.id.unified_native_ad_view);
        TextView headlineView = adView.findViewById(R.id.headline);
        TextView bodyView = adView.findViewById(R.id.body);
        MediaView mediaView = adView.findViewById(R.id.media_container);
        Button ctaButton = adView.findViewById(R.id.call_to_action);
        ImageView iconView = adView.findViewById(R.id.app_icon);

        if (ad.getHeadline() == null) {
            headlineView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setHeadlineView(headlineView);
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(ad.getHeadline());
            // The headline text is also kept as the view's tag.
            headlineView.setTag(ad.getHeadline());
        }

        if (ad.getIcon() == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setIconView(iconView);
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageUri(ad.getIcon().getUri(), iconView);
        }

        if (ad.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setBodyView(bodyView);
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(ad.getBody());
        }

        // Call banners stretch media to fill with FIT_XY; the other layouts crop with CENTER_CROP.
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        adParentView.setMediaView(mediaView);

        adParentView.setCallToActionView(ctaButton);
        ctaButton.setText(ad.getCallToAction());
        adParentView.setNativeAd(ad);

        callAdContainer.removeAllViews();
        callAdContainer.addView(adView);

        // Sets the same flag that installGameBanner checks.
        gameBannerInstalled = true;
    }

    /**
     * Binds the stored ad into the game-banner layout. It returns early when no ad is available,
     * context or container is null, or the container already has children while
     * gameBannerInstalled is true.
     */
    public void installGameBanner(ViewGroup gameAdContainer) {
        if (!isAdAvailable()) {
            AppLog.warn("LauncherNative, installBannerAd  mAd is 0");
            return;
        }

        if (context == null ||
                gameAdContainer == null) {
            AppLog.warn("LauncherNative, installBannerAd  mContext or viewGroup is null");
            return;
        }

        AppLog.debug("LauncherNative, sGameBannerAdIsInstall viewGroup: " + gameAdContainer.getChildCount() + " sGameBannerAdIsInstall: " + gameBannerInstalled);
        // Both conditions must hold to skip: a container that still has children but whose flag
        // was reset by a new load gets the new ad.
        if (gameAdContainer.getChildCount() > 0 && gameBannerInstalled) {
            AppLog.warn("LauncherNative, sGameBannerAdIsInstall is true, return");
            return;
        }

        showDialogOnLoad = false;

        @SuppressLint("InflateParams")
        View adView = View.inflate(context, R.layout.view_launcher_game_banner_ad_admob, null);
        NativeAdView adParentView = adView.findViewById(R.id.unified_native_ad_view);
        TextView headlineView = adView.findViewById(R.id.headline);
        TextView bodyView = adView.findViewById(R.id.body);
        // The media view is cast to GoogleAdNiceImage, so this layout must use that view for
        // media_container.
        MediaView mediaView = (GoogleAdNiceImage) adView.findViewById(R.id.media_container);
        Button ctaButton = adView.findViewById(R.id.call_to_action);

        NativeAd nativeAd = this.nativeAd;

        if (nativeAd.getHeadline() == null) {
            headlineView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setHeadlineView(headlineView);
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(nativeAd.getHeadline());
            headlineView.setTag(nativeAd.getHeadline());
        }

        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            adParentView.setBodyView(bodyView);
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(nativeAd.getBody());
        }

        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        adParentView.setMediaView(mediaView);

        adParentView.setCallToActionView(ctaButton);
        ctaButton.setText(nativeAd.getCallToAction());
        adParentView.setNativeAd(nativeAd);

        gameAdContainer.removeAllViews();
        gameAdContainer.addView(adView);

        gameBannerInstalled = true;
        AppLog.debug("LauncherNative, installGameBannerAd  success");
    }

    /**
     * True only when an ad is stored and TkMobUtils.isWithin3Hours accepts its load time;
     * otherwise every installer treats it as unavailable.
     */
    public boolean isAdAvailable() {
        return nativeAd != null && TkMobUtils.isWithin3Hours(nativeAdLoadedTime);
    }

    /**
     * A game banner also needs at least one image in the stored ad; otherwise the caller is told
     * to load again.
     */
    public boolean isGameBannerLoaded() {
        if (!isAdAvailable()) {
            AppLog.debug("isGameBannerLoaded is false, load ad");
            return false;
        }

        if (nativeAd.getImages().size() <= 0) {
            AppLog.debug("isGameBannerLoaded image is null, load ad");
            return false;
        }
        return true;
    }

    public void setNeedInstallListener(boolean needNativeInstallListener) {
        needInstallListener = needNativeInstallListener;
    }

    /**
     * Destroys and clears any earlier call ads, then asks one loader for a batch of up to 4. Each
     * returned ad goes to addCallAd, and failures are only logged.
     */
    public void loadCallAds() {
        for (NativeAd ad : callAds) {
            ad.destroy();
        }
        callAds.clear();
        AdLoader.Builder builder = new AdLoader.Builder(App.instance(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adLoader = builder.forNativeAd(this::addCallAd).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError i) {
                AppLog.warn("LauncherNative,loadCallAd onAdFailedToLoad i: " + i);
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(2).build()).build();

        adLoader.loadAds(new AdRequest.Builder().build(), 4);
    }

    /**
     * Starts one native-ad request unless the account is unavailable, a request is already
     * running, or CommonConfig has no native ad id. The context is kept for later inflation by the
     * installers.
     */
    public void loadNativeAd(Context context, final boolean showDialog) {
        boolean accountAvailable = AppConfig.getInstance().isAccountAvailable();
        AppLog.error("LauncherNative,load native isAccountAvailable: " + accountAvailable);
        AppLog.error("LauncherNative,load native sIsLoading: " + loading);
        if (!accountAvailable ||
                loading) {
            return;
        }

        String nativeAdId = CommonConfig.getInstance().getNativeId();
        if (TextUtils.isEmpty(nativeAdId)) {
            AppLog.warn("LauncherNative, native id is null ,return");
            return;
        }

        this.context = context;
        AppLog.debug("LauncherNative, native start load");

        AdLoader adLoader = new AdLoader.Builder(context, nativeAdId).forNativeAd(this).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError i) {
                // The failure path resets loading so another request can start, and notifies the
                // listener only when this load was made with showDialog.
                LauncherNativeAdManager.this.loading = false;
                AppLog.debug("LauncherNative, native is load onAdFailedToLoad, duration: " + (System.currentTimeMillis() - loadStartTime) + " code: " + i);

                if (installListener != null &&
                        showDialog) {
                    installListener.onAdLoadFailed();
                }

                showDialogOnLoad = false;
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(2).build()).build();

        // Start time, loading flag and game-banner reset are set before loadAd, so a quick
        // callback sees them.
        loadStartTime = System.currentTimeMillis();
        loading = true;
        gameBannerInstalled = false;
        // showDialog decides whether a later install calls onAdInstalled.
        needInstallListener = showDialog;
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Accepts a container only while a request is running. It tries to install at once, which
     * works only if an earlier ad is still available, and otherwise leaves the container for
     * onNativeAdLoaded to fill and then clear.
     */
    public void setAdContainer(final FrameLayout frameLayout,
                               final NativeAdInstallListener installListener) {
        if (!loading) {
            AppLog.warn("LauncherNative, setAd native is not load, return");
            return;
        }

        container = frameLayout;
        LauncherNativeAdManager.this.installListener = installListener;
        installAdIntoContainer();
    }

    /**
     * Attaching the carousel after the call-ad batch has finished still installs it, because
     * refresh runs here too.
     */
    public void setCallAdBanner(Banner callAdBanner) {
        this.callAdBanner = callAdBanner;
        refreshCallBanner();
    }


    /**
     * Stamps the current time as the banner load time and returns it.
     */
    public long refreshBannerLoadTime() {
        return bannerLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
        AppLog.debug("LauncherNative, native is load success, duration: " + (System.currentTimeMillis() - loadStartTime));

        try {
            nativeAdLoadedTime = new Date().getTime();
            this.nativeAd = nativeAd;
            loading = false;
            gameBannerInstalled = false;

            if (container != null) {
                installAdIntoContainer();
                // The container is cleared after use, so the next load does not place an ad into
                // it again.
                container = null;
            } else if (showDialogOnLoad) {
                AdmobAppOpenAdManager adManager = App.instance().admobAppOpenAdManager;
                Activity topActivity = AppLifecycleManager.getInstance().getTopActivity();
                // The dialog opens only over a foreground activity other than LauncherActivity,
                // while no app-open ad is showing, no banner has been shown, and AppConfig reports
                // VIP.
                if (topActivity != null &&
                        !(topActivity instanceof LauncherActivity) &&
                        App.isAppInForeground() &&
                        !adManager.isShowing() &&
                        !bannerShown &&
                        AppConfig.getInstance().isVip()) {

                    Intent intent = new Intent(topActivity, NativeAdDialogActivity.class);
                    startActivitySafely(topActivity, intent);
                }
            }
            // Cleared after every successful load, whatever branch ran above.
            showDialogOnLoad = false;

            // Broadcast no earlier than 3 seconds after loading started
            if (System.currentTimeMillis() - loadStartTime > 3000) {
                App.sendLaunchADChangeBroadcast();
            } else {
                // Waits for the rest of the 3 seconds: a load finishing 1200 ms after the start
                // waits 3000 - 1200 = 1800 ms, while one at 3500 ms broadcasts at once.
                TkMobUtils.runDelayed(App::sendLaunchADChangeBroadcast, 3000 - (System.currentTimeMillis() - loadStartTime));
            }
        } catch (Exception e) {
            AppLog.error("LauncherNative, onUnifiedNativeAdLoaded e: " + e);
        }
    }

    /**
     * Callback for the component that registered a container through setAdContainer.
     */
    public interface NativeAdInstallListener {
        void onAdLoadFailed();

        void onAdInstalled();
    }

    /**
     * Writes a fixed log line, then starts the activity. A null intent is ignored, but the
     * activity must not be null.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
