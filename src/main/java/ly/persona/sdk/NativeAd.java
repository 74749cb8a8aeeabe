package ly.persona.sdk;

import app.callbacks.ExtendedCallbacks;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import ly.persona.sdk.model.AdRequestOptions;
import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.SdkException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance exists per placement id; its callback receives onCreate, onPause and onItemsLoaded
 * from loading, onLoad, onResume and onBind from binding, and onRelease when a video completes.
 */
public class NativeAd extends AdPresenter<NativeAd, ExtendedCallbacks> {

    static final String TAG = "NativeAd";
    /**
     * Concurrent map so getInstance and dispose can run on different threads; a null id is stored
     * under the empty string.
     */
    private static final Map<String, NativeAd> instances = new ConcurrentHashMap<>();
    @VisibleForTesting
    protected AdResponse entity;
    /**
     * setMediaType only ever replaces this with "all", "image" or "video", in any letter case.
     */
    private String mediaType = "all";
    /**
     * Null means undecided: the first loadAds sets it to true only for a request of exactly one
     * campaign.
     */
    private Boolean cacheEnabled;

    @VisibleForTesting
    protected NativeAd() {
        super();
    }

    /**
     * Returns without touching the views unless data is a video ad of type AdResponse.Ad and
     * views is itself a View. Errors are reported through the placement's instance and are never
     * thrown.
     */
    static void populateNativeView(@NonNull final NativeAdViews views, @NonNull final NativeAdData data) {
        // populateNativeView repeats the guard in bindNativeView because PostCallback calls it
        // directly.
        if (data == null || !data.isVideoAd() || !(data instanceof AdResponse.Ad) || views == null || !(views instanceof View)) {
            return;
        }
        // Creates and registers an instance if the ad's placement has none yet.
        final NativeAd nativeAd = getInstance(data.getPlacementId());
        try {
            TextView titleView = views.getTitleTextView();
            TextView descriptionView = views.getDescriptionTextView();
            ImageView imageView = views.getIconImageView();
            MediaView mediaView = views.getMediaView();
            RatingBar ratingBar = views.getRatingBar();
            TextView reviewCountTextView = views.getReviewsTextView();
            View ratingButton = views.getCallToActionView();
            TextView appDeveloperTextView = views.getAppDeveloperTextView();
            final AdRequestOptions options = views.getNativeAdConfig();
            View privacyPolicyView = views.getPrivacyPolicyView();

            // Each view is optional, and a null one is skipped; views are filled from the getters
            // exactly as paired below.
            if (titleView != null)
                titleView.setText(data.getStoreName());
            if (descriptionView != null)
                descriptionView.setText(data.getPrice());
            if (appDeveloperTextView != null)
                appDeveloperTextView.setText(data.getVideoUrl());

            if (imageView != null) {
                try {
                    // An image failure is reported and logged, and the remaining views are still
                    // populated.
                    ImageUtils.loadImageWhenLaidOut(imageView, imageView, data.getRequestId());
                } catch (Throwable t) {
                    nativeAd.notifyError(SdkException.create(2, "Error on populating native view with data set", t));
                    SessionManager.getInstance().loader.logError(t, "Error on populating native view with data set");
                }
            }

            // The media view is used only when render options are also supplied.
            if (mediaView != null && options != null) {
                mediaView.setVideoListener(new MediaView.VideoListener() {
                    @Override
                    public void onVideoCompleted() {
                        // On completion the callback's onRelease runs first, then the video event
                        // is tracked with the ad's subtitle.
                        ExtendedCallbacks callback = nativeAd.getCallback();
                        if (callback != null) {
                            callback.onRelease();
                        }

                        nativeAd.trackVideoEvent(data.getSubtitle());
                    }
                });
                mediaView.setData(data, options);
                mediaView.showView();
            }

            if (ratingBar != null) {
                // The bar is fixed at five stars, so getRating is expected on that scale.
                ratingBar.setNumStars(5);
                ratingBar.setRating(data.getRating());
            }
            if (reviewCountTextView != null) {
                reviewCountTextView.setText(reviewCountTextView.getContext().getString(R.string.p_reviews, data.getDownloadCount()));
            }
            // A MediaView used as the call-to-action view gets no click handler or label here.
            if (ratingButton != null && !(ratingButton instanceof MediaView)) {
                ratingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AdResponse.Ad) data).isEligible = true;
                        nativeAd.trackClick(data.getSubtitle());
                        nativeAd.openAd(data);
                    }
                });

                if (ratingButton instanceof TextView) {
                    ((TextView) ratingButton).setText(data.getSize());
                }
            }

            final View rootView = (View) views;
            // Fires on the next layout pass, tracks the impression and calls onLoad then onResume,
            // then removes itself so this happens once per bind.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    nativeAd.trackImpression(data.getSubtitle());
                    ExtendedCallbacks callback = nativeAd.getCallback();
                    if (callback != null) {
                        callback.onLoad();
                        callback.onResume();
                    }

                    // removeOnGlobalLayoutListener exists only from API 16, which is the first
                    // level above ICE_CREAM_SANDWICH_MR1; older devices use the deprecated name.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

            if (privacyPolicyView != null) {
                try {
                    // The body string is parsed as a URI, and its path is loaded as a drawable
                    // file for the view background.
                    String privacySuffix = data.getBody();

                    if (!TextUtils.isEmpty(privacySuffix)) {
                        ImageUtils.setBackground(privacyPolicyView, Drawable.createFromPath(Uri.parse(privacySuffix).getPath()));
                    }

                    final String trackingUrl = data.getTrackingUrl();

                    if (!TextUtils.isEmpty(trackingUrl)) {
                        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceUtils.openUrl(v.getContext(), trackingUrl);
                            }
                        });
                    }
                } catch (Throwable t) {
                    nativeAd.notifyError(SdkException.create(2, "Error on populating native view with data set", t));
                    SessionManager.getInstance().loader.logError(t, "Error on populating native view with data set");
                }
            }

            // onBind runs last, even when the image or privacy steps failed and reported an error.
            ExtendedCallbacks callback = nativeAd.getCallback();
            if (callback != null) {
                callback.onBind(views);
            }
        } catch (Throwable t) {
            nativeAd.notifyError(SdkException.create(2, "Error on populating native view with data set", t));
        }
    }

    /**
     * Called on the background thread of loadAds, which posts its result as soon as this call
     * returns.
     */
    private void cacheAds(int numOfCompaigns) {
        new CountedRunner<AdResponse>() {
            @Override
            void onStart() {
                // Clearing entity first makes isLoaded false for the whole run, so stale ads are
                // never reported during a load.
                setLoading(true);
                active = false;
                entity = null;
            }

            @Override
            boolean hasNext() {
                // More work is requested only until some step finds a response with ads.
                return !active;
            }

            @Override
            void step() {
                // A response kept from an earlier step is reused, so the loader is asked again
                // only while none has been obtained.
                AdResponse aEntity = getValue();

                if (aEntity == null) {
                    aEntity = SessionManager.getInstance().loader.getNative(getPlacementId(), numOfCompaigns, mediaType, new ArrayList<>());

                    if (aEntity == null) {
                        // A null response ends this step with active still false, leaving the next
                        // cycle to retry.
                        return;
                    }

                    setValue(aEntity);
                }

                // A response with an empty ads list is kept as the value but never becomes the
                // entity.
                if (CollectionUtils.isNotEmpty(aEntity.ads)) {
                    entity = aEntity;
                    logTestInfo("Got Native entity");

                    for (AdResponse.Ad ad : aEntity.ads) {
                        // Assets are downloaded here, on the loading thread, only when caching is
                        // on; otherwise CacheTask downloads them later at bind time.
                        if (cacheEnabled) {
                            logTestInfo("Try to cache native ad");
                            AdAssetDownloader.downloadNativeAd(ad);
                        }

                        // Stamping the placement id lets bindNativeView and populateNativeView
                        // find this instance again from the ad alone.
                        ad.placementId = getPlacementId();
                    }

                    active = true;
                }
            }

            @Override
            void onStop() {
                setLoading(false);
                // Ready mirrors whether any step succeeded; loading is cleared here so a new
                // loadAds can start.
                setReady(active);
                String message = isAvailable() ? "Native caching is finished" : "Native caching failed";
                NativeAd.this.logTestInfo(message);
            }
        }.runCycles(3);
    }

    /**
     * An instance that is still loading is neither cleared nor removed, and an empty id is
     * ignored.
     */
    public static void dispose(@NonNull String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }

        NativeAd nativeAd = instances.containsKey(placementId) ? instances.get(placementId) : null;

        if (nativeAd != null && !nativeAd.isLoading()) {
            nativeAd.clearCache();
            instances.remove(placementId);
            SdkLogger.logInfo(TAG, "disposed");
        }
    }

    /**
     * Double-checked creation under the class lock, so callers racing on one placement id all get
     * the same instance.
     */
    public static NativeAd getInstance(@NonNull String placementId) {
        if (placementId == null) {
            placementId = "";
        }

        NativeAd nativeAd = instances.containsKey(placementId) ? instances.get(placementId) : null;

        if (nativeAd == null) {
            synchronized (NativeAd.class) {
                nativeAd = instances.containsKey(placementId) ? instances.get(placementId) : null;

                if (nativeAd == null) {
                    nativeAd = new NativeAd();
                    nativeAd.setPlacementId(placementId);
                    instances.put(placementId, nativeAd);
                }
            }
        }

        return nativeAd;
    }

    /**
     * populate view with nativeData by id and start Impression
     */
    @UiThread
    public static void bindNativeView(@NonNull NativeAdViews views, @NonNull final NativeAdData adData) {
        if (adData == null || !adData.isVideoAd() || !(adData instanceof AdResponse.Ad) || views == null || !(views instanceof View)) {
            return;
        }
        final NativeAd nativeAd = getInstance(adData.getPlacementId());

        // Clickable data is populated at once on the UI thread; otherwise CacheTask downloads its
        // assets first and populates from the main thread.
        if (adData.isClickable()) {
            populateNativeView(views, adData);
        } else {
            BackgroundExecutor.executeInBackground(new CacheTask(adData, views, nativeAd));
        }
    }

    @Override
    protected void clearCache() {
        try {
            logTestInfo("Clear Native CACHE");
            super.clearCache();
            entity = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onCleared() {
    }

    @Override
    public boolean isLoaded() {
        // Requires the SDK instance, a non-empty placement id and a loaded entity, but not a
        // session key.
        return AdSdk.isInitialized() && !TextUtils.isEmpty(getPlacementId()) && entity != null;
    }

    @Override
    public void loadAd() {
        loadAds(1);
    }

    @Override
    public void trackClick(String val) {
        super.trackClick(val);
    }

    @Override
    public void trackImpression(String val) {
        super.trackImpression(val);
    }

    @Override
    public void trackVideoEvent(String val) {
        super.trackVideoEvent(val);
    }

    final AdResponse getEntity() {
        return entity;
    }

    /**
     * Returns a new list on every call, empty when nothing is loaded, so callers may change it
     * freely.
     */
    public final List<NativeAdData> getAds() {
        AdResponse aEntity = getEntity();
        List<NativeAdData> results = new ArrayList<>();

        if (aEntity != null) {
            if (CollectionUtils.isNotEmpty(aEntity.ads)) {
                results.addAll(aEntity.ads);
            }
        }

        return results;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled == null ? false : cacheEnabled;
    }

    @RequiresPermission(android.Manifest.permission.INTERNET)
    public void loadAds(int numOfCampaigns) {
        if (cacheEnabled == null) {
            cacheEnabled = numOfCampaigns == 1;
        }

        if (numOfCampaigns < 1) {
            numOfCampaigns = 1;
            notifyError(SdkException.create(1, "numOfCampaigns should be > 0"));
        }

        if (numOfCampaigns > 5) {
            numOfCampaigns = 5;
            notifyError(SdkException.create(1, "numOfCampaigns should be <= 5"));
        }

        // These checks stop the load, unlike the range checks above, which only report and clamp.
        if (!AdSdk.isInitialized()) {
            notifyError(SdkException.create(1, "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
            return;
        }

        // A load already in progress is rejected with error 5 instead of queueing a second one.
        if (isLoading()) {
            notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
            return;
        }

        final int cycles = numOfCampaigns;
        // Loading is set before the work is handed off, so a second call made right after this one
        // is already rejected.
        setLoading(true);
        BackgroundExecutor.executeInBackground(new Runnable() {
            public void run() {
                try {
                    final boolean hasConnection = RestClient.isNetworkAvailable(AdSdk.getAppContext());

                    if (hasConnection) {
                        // The network is checked first, so with no session key the caller gets the
                        // not-initialized error even though init was called.
                        if (!SessionManager.getInstance().hasSessionKey()) {
                            setLoading(false);
                            notifyError(SdkException.create(1, "You should initialize sdk first."));
                            return;
                        }

                        final Handler handler = new Handler(Looper.getMainLooper());
                        // onCreate is posted before caching starts, so it reaches the callback
                        // ahead of the result.
                        handler.post(new Runnable() {
                            public void run() {
                                ExtendedCallbacks callback = getCallback();
                                if (callback != null) {
                                    callback.onCreate();
                                }
                            }
                        });

                        cacheAds(cycles);
                        handler.post(new Runnable() {
                            public void run() {
                                ExtendedCallbacks callback = getCallback();
                                if (callback != null) {
                                    // On success onPause comes before onItemsLoaded; on failure
                                    // the error goes straight to onError, not through notifyError.
                                    if (isAvailable()) {
                                        callback.onPause();
                                        callback.onItemsLoaded(getAds());
                                    } else {
                                        callback.onError(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });
                    } else {
                        setLoading(false);
                        setReady(false);
                        notifyError(SdkException.create(3, "No network"));
                    }
                } catch (Throwable e) {
                    setLoading(false);
                    setReady(false);
                    notifyError(SdkException.create(2, "loadAd", e));
                }
            }
        });
    }

    /**
     * Checks run in order (network, placement id, already shown, loaded), and the first one that
     * fails reports its error and stops.
     */
    public void openAdActivity(@NonNull String appId, @NonNull String trackingUrl) {
        boolean hasConnection = RestClient.isNetworkAvailable(AdSdk.getAppContext());

        if (!hasConnection) {
            notifyError(SdkException.create(3, "No network"));
            return;
        }

        if (TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
            return;
        }

        if (isShown()) {
            notifyError(SdkException.create(5, "Advertise already has been showed"));
            return;
        }

        if (!isLoaded()) {
            notifyError(SdkException.create(4, "No ads available now"));
            return;
        }

        Intent intent = new Intent(AdSdk.getAppContext(), NativeAdActivity.class);
        // Starting from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("placementId", getPlacementId());
        intent.putExtra("appId", appId);
        intent.putExtra("trackingUrl", trackingUrl);
        logTestInfo("Starting Native activity");
        startActivityWithBrandSafety(AdSdk.getAppContext(), intent);
    }

    public void openAd(NativeAdData adData) {
        // The ad's app id and icon URL are passed as the activity's appId and trackingUrl extras.
        openAdActivity(adData.getAppId(), adData.getIconUrl());
    }

    /**
     * An empty or unsupported value is ignored and the previous type is kept; an accepted value is
     * stored in the case given.
     */
    public NativeAd setMediaType(String mediaType) {
        if (!TextUtils.isEmpty(mediaType)) {
            if (mediaType.equalsIgnoreCase("all") || mediaType.equalsIgnoreCase("image") || mediaType.equalsIgnoreCase("video")) {
                this.mediaType = mediaType;
            }
        }

        return this;
    }

    @Override
    public NativeAd setCallback(ExtendedCallbacks listener) {
        return super.setCallback(listener);
    }

    /**
     * Any value set here wins over the default of loadAds, and setting null restores that default
     * for the next load.
     */
    public NativeAd setCacheEnabled(Boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    // Starts the activity after reporting the ad click to SafeDK brand safety
    public static void startActivityWithBrandSafety(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns before the click is reported and the activity is started.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
        context.startActivity(intent);
    }
}
