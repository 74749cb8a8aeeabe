/*
 * Manages campaign ads for each placement id: getInstance creates instances lazily into a static
 * map and dispose removes them. loadAd and loadCampaigns check state on the calling thread. They
 * then fetch campaigns from the session loader on a background thread and download their assets
 * into a CampaignCache, posting onCreate and then onPause or onError to the main looper. show
 * checks network, placement and the shown, ready and loading flags before starting an activity
 * keyed by the placement id. The URL, click, reward and offer getters all read the cache's current
 * campaign, so they return null or false when nothing is cached.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.ResultCallback;
import ly.persona.sdk.model.SdkException;

public class CampaignAd extends AdPresenter<CampaignAd, BaseCallbacks> {
    /**
     * Intent extra key; the value stored under it is the placement id, which getInstance maps back
     * to this instance.
     */
    static final String EXTRA_CAMPAIGN_AD = "CampaignAd";
    // One instance per placement id.
    private static final Map<String, CampaignAd> campaigns = new ConcurrentHashMap<>();
    /**
     * Holds the campaigns cached for this placement; its current entry decides readiness, the
     * activity class, the asset and click URLs and reward reporting.
     */
    @VisibleForTesting
    protected final CampaignCache campaignCache;

    @VisibleForTesting
    protected CampaignAd() {
        this.campaignCache = new CampaignCache();
    }

    /**
     * Fetches up to i campaigns, passing the ids already in campaignCache, then caches their
     * assets. The anonymous CountedRunner is given a limit of 3; its active field records whether
     * the last step cached every campaign, and onStop turns that into the ready flag and the
     * argument to CampaignAlarmReceiver.startAlarm.
     */
    private void cacheCampaigns(final int i) {
        new CountedRunner<CampaignResponse>() {
            @Override
            void onStart() {
                CampaignAd.this.setLoading(true);
                // Reset to false so hasNext asks for another step until a step caches everything.
                this.active = false;
            }

            @Override
            boolean hasNext() {
                return !this.active;
            }

            @Override
            void onStop() {
                CampaignAd.this.setLoading(false);
                // Ready only when the last step cached every campaign in the response.
                CampaignAd.this.setReady(this.active);
                CampaignAd.this.logTestInfo(CampaignAd.this.isLoaded() ? "Campaign caching is finished" : "Campaign caching failed");
                CampaignAlarmReceiver.startAlarm(!this.active);
            }

            @Override
            void step() {
                // The response is kept with setValue, so later steps retry caching the same
                // campaigns without fetching again; a null fetch leaves it unset, so the next step
                // fetches again.
                CampaignResponse value = getValue();
                if (value == null) {
                    value = SessionManager.getInstance().loader.fetchCampaigns(CampaignAd.this.getPlacementId(), i, CampaignAd.this.campaignCache.getCampaignIds());
                    if (value == null) {
                        return;
                    }
                    setValue(value);
                }
                // An empty or missing campaign list leaves active false, so the step counts as
                // failed.
                if (CollectionUtils.isNotEmpty(value.campaigns)) {
                    CampaignAd.this.logTestInfo("Got Campaign entity");
                    int size = value.campaigns.size();
                    // The loop variable shadows the requested count. The loop stops at the first
                    // campaign that fails to cache and leaves active false. Example: with three
                    // campaigns where the second download fails, the third is never tried and the
                    // ad is not ready, even though the first was cached.
                    for (int i = 0; i < size; i++) {
                        CampaignResponse.Campaign campaign = value.campaigns.valueAt(i);
                        CampaignAd campaignAd = CampaignAd.this;
                        campaignAd.logTestInfo(campaign.isRewardedVideoType() ? "Try to cache campaign video" : "Try to cache campaign playable html");
                        if (!(this.active = campaignAd.cacheItem(campaign))) {
                            return;
                        }
                    }
                    return;
                }
            }
        }.runCycles(3);
    }

    private Class getActivityClass() {
        return isPlayable() ? CampaignVideoActivity.class : CampaignPlayableActivity.class;
    }

    /**
     * Whenever the id is non-empty the alarm is cancelled, even if nothing is removed. The
     * instance is cleared and dropped from the map only when it is neither loading nor shown;
     * otherwise it stays registered.
     */
    public static void dispose(@NonNull String placementId) {
        CampaignAd campaignAd;
        if (!TextUtils.isEmpty(placementId)) {
            CampaignAlarmReceiver.cancelAlarm();
            Map<String, CampaignAd> map = campaigns;
            if (!map.containsKey(placementId)) {
                campaignAd = null;
            } else {
                campaignAd = map.get(placementId);
            }
            if (campaignAd != null && !campaignAd.isLoading() && !campaignAd.isShown()) {
                campaignAd.clearCache();
                map.remove(placementId);
                SdkLogger.logInfo("CampaignAd", "disposed");
            }
        }
    }

    /**
     * Double-checked creation: the lock-free lookup covers the common case, and the second lookup
     * under the class lock keeps two threads from each putting a new instance for the same id. A
     * null id is stored under the empty string, which show and loadCampaigns then reject.
     */
    public static CampaignAd getInstance(@NonNull String placementId) {
        if (placementId == null) {
            placementId = "";
        }
        Map<String, CampaignAd> map = campaigns;
        CampaignAd campaignAd = null;
        CampaignAd instance = map.containsKey(placementId) ? map.get(placementId) : null;
        if (instance == null) {
            synchronized (CampaignAd.class) {
                if (map.containsKey(placementId)) {
                    campaignAd = map.get(placementId);
                }
                if (campaignAd == null) {
                    instance = new CampaignAd();
                    instance.setPlacementId(placementId);
                    map.put(placementId, instance);
                } else {
                    instance = campaignAd;
                }
            }
        }
        return instance;
    }

    @Override
    protected void clearCache() {
        try {
            logTestInfo("Clear Campaign CACHE");
            BackgroundExecutor.cancelTask("CAMPAIGNS", true);
            BackgroundExecutor.cancelTask("IMPRESSIONS_FINISHED", true);
            BackgroundExecutor.cancelTask("IMPRESSIONS_STARTED", true);
            BackgroundExecutor.cancelTask("IMPRESSIONS_CLICK", true);
            BackgroundExecutor.cancelTask("CAN_VIEW", true);
            BackgroundExecutor.cancelTask("CAN_REWARD", true);
            super.clearCache();
            this.campaignCache.clear();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    String getAssetUrl() {
        if (!isAdReady()) {
            return null;
        }
        CampaignResponse.Campaign current = this.campaignCache.getCurrent();
        return current.isRewardedVideoType() ? current.readHtml() : current.loadCachedHtml();
    }

    /**
     * Looks only at initialization, a current cached campaign and the placement id, not at the
     * loading or shown flags.
     */
    public boolean isAdReady() {
        return AdSdk.isInitialized() && this.campaignCache.getCurrent() != null && !TextUtils.isEmpty(getPlacementId());
    }

    @Override
    protected void loadAd() {
        loadCampaigns(1);
    }

    @Override
    void setShown(boolean shown) {
        super.setShown(shown);
        CampaignResponse.Campaign current = this.campaignCache.getCurrent();
        if (shown && current != null) {
            current.setReady(true);
        }
    }

    @Override
    public void show() {
        if (!RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
            notifyError(SdkException.create(3, "No network"));
        } else if (TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
        } else if (isShown()) {
            notifyError(SdkException.create(5, "Advertise already has been showed"));
        } else if (!isAdReady()) {
            notifyError(SdkException.create(4, "No ads available now"));
        } else if (isLoading()) {
            notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
        } else {
            Intent intent = new Intent(AdSdk.getAppContext(), getActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_CAMPAIGN_AD, getPlacementId());
            String orientation = this.campaignCache.getCurrent().orientation;
            // Orientation is added only when the current campaign defines one.
            if (!TextUtils.isEmpty(orientation)) {
                intent.putExtra("ort", orientation);
            }
            logTestInfo("Starting Campaign activity");
            startActivity(AdSdk.getAppContext(), intent);
        }
    }

    String getOfferId() {
        return this.campaignCache.getCurrent() != null ? this.campaignCache.getCurrent().impressionId : null;
    }

    @Override
    protected void onRewardGranted() {
        if (this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isRewardedVideo() && this.campaignCache.getCurrent().isClientReward()) {
            Impression model = this.campaignCache.getCurrent().toModel();
            logTestInfo("User rewarded: " + model.toString());
            BaseCallbacks callbacks = getCallback();
            if (callbacks != null) {
                callbacks.onData(model);
            }
        }
    }

    protected void clearAdData() {
        this.campaignCache.removeCurrent();
    }

    /**
     * The reload decision is a static check on CampaignCache, not on this instance. A reload asks
     * for one campaign through loadCampaigns, so its checks and errors apply.
     */
    void reloadIfNeeded() {
        if (CampaignCache.isReloadNeeded()) {
            loadCampaigns(1);
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public void canView(final ResultCallback resultCallback) {
        if (resultCallback != null) {
            BackgroundExecutor.enqueue(new BackgroundExecutor.Task("CAN_VIEW", 0, "") {
                @Override
                public void doWork() {
                    try {
                        if (RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
                            final boolean allowed = SessionManager.getInstance().loader.canView(CampaignAd.this.getPlacementId());
                            SdkLogger.debug("canView: " + allowed);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.onResult(allowed);
                                }
                            });
                            return;
                        }
                        CampaignAd.this.notifyError(SdkException.create(3, "No network"));
                    } catch (Throwable th) {
                        CampaignAd.this.notifyError(SdkException.create(2, th));
                    }
                }
            });
        }
    }

    /**
     * With no current campaign isRewarded is false, so this returns true.
     */
    boolean isNotRewarded() {
        return !isRewarded();
    }

    boolean isRewarded() {
        return this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isRewardedVideo();
    }

    @RequiresPermission("android.permission.INTERNET")
    @VisibleForTesting
    protected void loadCampaigns(final int i) {
        if (i < 1 || i > 3) {
            notifyError(SdkException.create(1, "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
        } else if (!AdSdk.isInitialized()) {
            notifyError(SdkException.create(1, "You should initialize sdk first."));
        } else if (TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
        } else if (isLoading()) {
            notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
        } else if (!this.campaignCache.canLoadMore()) {
            notifyError(SdkException.create(121, "Please show an cached ad in order to load more"));
        } else {
            // Set before the background hand-off, so a second call made in the meantime fails the
            // loading check.
            setLoading(true);
            BackgroundExecutor.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    Handler handler;
                    try {
                        if (RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
                            // Without a session key caching never starts, so the loading flag is
                            // cleared here.
                            if (!SessionManager.getInstance().hasSessionKey()) {
                                CampaignAd.this.setLoading(false);
                                CampaignAd.this.notifyError(SdkException.create(1, "You should initialize sdk first."));
                                return;
                            }
                            handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    BaseCallbacks callbacks = CampaignAd.this.getCallback();
                                    if (callbacks != null) {
                                        callbacks.onCreate();
                                    }
                                }
                            });
                            // On this path the loading flag is left for cacheCampaigns' onStop to
                            // clear.
                            CampaignAd.this.cacheCampaigns(i);
                            // Posted after cacheCampaigns(i) returns; the callback gets onPause if
                            // isLoaded is true when the post runs, otherwise onError.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    BaseCallbacks callbacks = CampaignAd.this.getCallback();
                                    if (callbacks != null) {
                                        if (CampaignAd.this.isLoaded()) {
                                            callbacks.onPause();
                                        } else {
                                            callbacks.onError(new RuntimeException("No ads available now"));
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        CampaignAd.this.setLoading(false);
                        CampaignAd.this.setReady(false);
                        CampaignAd.this.notifyError(SdkException.create(3, "No network"));
                    } catch (Throwable th) {
                        CampaignAd.this.setLoading(false);
                        CampaignAd.this.setReady(false);
                        CampaignAd.this.notifyError(SdkException.create(2, "loadAd", th));
                    }
                }
            });
        }
    }

    boolean isPlayable() {
        return this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isRewardedVideoType();
    }

    @VisibleForTesting
    protected boolean validatePlayable(CampaignResponse.Campaign campaign) {
        return AdAssetDownloader.downloadPlayableAd(campaign);
    }

    @VisibleForTesting
    protected boolean validateVideo(CampaignResponse.Campaign campaign) {
        return AdAssetDownloader.downloadVideoAd(campaign);
    }

    @VisibleForTesting
    protected boolean cacheItem(CampaignResponse.Campaign campaign) {
        boolean downloaded = false;
        if (!CampaignResponse.isValidCampaign(campaign)) {
            return false;
        }
        boolean cachedLocal = this.campaignCache.isCachedLocal(campaign);
        if (cachedLocal) {
            return cachedLocal;
        }
        if (this.campaignCache.isCachedGlobal(campaign)) {
            this.campaignCache.cacheLocal(campaign);
            return true;
        }
        // Not cached anywhere yet: download the assets for the campaign's type.
        String type = campaign.type;
        if (type.equals("rewardedVideo")) {
            downloaded = validateVideo(campaign);
        } else if (type.equals("playable")) {
            downloaded = validatePlayable(campaign);
        }
        if (!downloaded) {
            return downloaded;
        }
        this.campaignCache.cacheGlobal(campaign);
        this.campaignCache.cacheLocal(campaign);
        return true;
    }

    String getVideoUrl() {
        return isAdReady() ? this.campaignCache.getCurrent().getAndroidPackageId() : null;
    }

    String getPlayableUrl() {
        return isAdReady() ? this.campaignCache.getCurrent().getPreparedTrackingUrl() : null;
    }

    Uri getClickUri() {
        // Null when the ad is not ready or the current campaign has no hash; otherwise the Uri
        // comes from CacheFiles.videoUri for that hash.
        String hash = isAdReady() ? this.campaignCache.getCurrent().getHash() : null;
        if (!isAdReady() || TextUtils.isEmpty(hash)) {
            return null;
        }
        return CacheFiles.videoUri(hash);
    }

    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. Otherwise BrandSafetyUtils.detectAdClick receives the intent,
        // tagged with this package, before the context starts it.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
        context.startActivity(intent);
    }
}
