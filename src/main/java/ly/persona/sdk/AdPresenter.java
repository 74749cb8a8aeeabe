/*
 * Adds showing and tracking to an ad request: it decides whether an ad can be shown, picks what
 * the ad's screen loads, and turns screen events into backend calls. The screen events onAdShown,
 * onAdFinished and onLinkClicked (which onClick also uses) act only while the shown flag is set.
 * Each one hands off to a track method, which queues a BackgroundExecutor task; that task checks
 * connectivity and a non-empty impression id before it posts through the session's loader.
 * Callback calls are posted to the main looper and wrapped, so an exception they throw is printed
 * and not passed on. A failure inside a background task is wrapped as SdkException code 2 and
 * passed to notifyError.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import ly.persona.sdk.model.QueryParams;
import ly.persona.sdk.model.SdkException;

/**
 * T and L go on to AdRequest; L is the callback type whose onStart and onResume are called here,
 * and subclasses override the content getters that return null and the empty hooks.
 */
abstract class AdPresenter<T, L extends BaseCallbacks> extends AdRequest<T, L> {

    /**
     * Set while the ad's screen is open (BaseAdActivity sets it on create and clears it on
     * destroy); an ad that is showing can't be shown again or disposed.
     */
    private volatile boolean shown;

    public boolean isShown() {
        return shown;
    }

    void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isLoaded() {
        return isReady();
    }

    public void load() {
        loadAd();
    }

    /**
     * Ready once loaded; an ad shown straight from its URL (the offer wall) needs no load.
     */
    public boolean isAvailable() {
        // Example: an offer wall whose buildUrl returns a non-empty URL is available right after
        // SDK init even if nothing was loaded; with the base buildUrl returning null, the result
        // depends on isReady alone.
        return isSdkInitialized() && (isReady() || !TextUtils.isEmpty(buildUrl()));
    }

    /**
     * Reports the error to the callback on the main thread.
     */
    void notifyError(SdkException exception) {
        handleThrowable(exception);
    }

    /**
     * Drops the ad's state when it is disposed.
     */
    protected void clearCache() {
        // resetAll runs first, so an onCleared override runs after AdRequest's state has been
        // reset.
        resetAll();
        onCleared();
    }

    protected void onCleared() {}

    /** The URL the ad's screen opens, for ads shown from a URL. */
    String buildUrl() {
        return null;
    }

    /** The ad's cached asset (the campaign's HTML). */
    String getAssetUrl() {
        return null;
    }

    /** The ad's markup (the app wall's HTML). */
    String getEntityId() {
        return null;
    }

    /**
     * What the ad's screen loads: its URL, its cached asset or its markup, whichever the kind of
     * ad has.
     */
    String getContent() {
        // TextUtils.isEmpty treats null and "" the same, so a source that returns either falls
        // through to the next one; with all three base getters returning null, the result is null.
        String content = buildUrl();
        if (TextUtils.isEmpty(content)) {
            content = getAssetUrl();
        }
        if (TextUtils.isEmpty(content)) {
            content = getEntityId();
        }
        return content;
    }

    protected void trackClick(String impressionId) {
        // A null campaign id makes the two-argument trackClick post a plain impression click, not
        // a campaign click.
        trackClick(null, impressionId);
    }

    protected void trackImpression(String impressionId) {
        trackImpressionStarted(impressionId);
    }

    /** The video played to its end: sent as finished, then the reward is checked. */
    protected void trackVideoEvent(String impressionId) {
        trackReward(impressionId);
    }

    void onImpressionStarted() {}

    private void onRewardReady() {
        // This runs on the background task from trackReward. The reward callback is posted to the
        // main looper, but onAdReady is called at once on the worker thread, so onAdReady can run
        // before onRewardGranted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The callback is checked when the runnable runs, not when it is posted, so a
                    // callback removed in between skips the grant.
                    if (AdPresenter.this.getCallback() != null) {
                        AdPresenter.this.onRewardGranted();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
        onAdReady();
    }

    protected void onRewardGranted() {}

    void onImpressionSent() {}

    String getCampaignId() {
        return null;
    }

    void onAdReady() {}

    void onAdClosed() {}

    void onAdError() {}

    void onLinkClicked(String campaignId, String impressionId) {
        // A click that arrives while the screen is not open is dropped: no callback and no
        // tracking.
        if (isShown()) {
            logTestInfo("User has clicked on the link");
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    try {
                        L baseCallbacks = AdPresenter.this.getCallback();
                        if (baseCallbacks != null) {
                            baseCallbacks.onStart();
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });
            // Tracking is queued apart from the posted callback, so the two can finish in either
            // order.
            trackClick(campaignId, impressionId);
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    @VisibleForTesting
    protected void trackClick(final String campaignId, final String impressionId) {
        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("IMPRESSIONS_CLICK", 0, "") {

            @Override
            public void doWork() {
                try {
                    // When offline or when the impression id is empty, nothing is posted, but
                    // onImpressionSent still runs below.
                    if (RestClient.isNetworkAvailable(AdSdk.getAppContext()) && !TextUtils.isEmpty(impressionId)) {
                        QueryParams<String, Object> params = AdPresenter.this.buildQueryParams();
                        // An empty campaign id picks postImpression; otherwise postImpressionClick
                        // sends the campaign's parameters too.
                        if (TextUtils.isEmpty(campaignId)) {
                            SessionManager.getInstance().loader.postImpression(impressionId, params);
                        } else {
                            SessionManager.getInstance().loader.postImpressionClick(campaignId, impressionId, params);
                        }
                    }
                } catch (Throwable th) {
                    AdPresenter.this.notifyError(SdkException.create(2, th));
                }
                // This sits outside the try, so it runs after a post, after a skipped post and
                // after a caught error.
                AdPresenter.this.onImpressionSent();
            }
        });
    }

    @RequiresPermission("android.permission.INTERNET")
    @VisibleForTesting
    protected void trackImpressionStarted(final String impressionId) {
        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("IMPRESSIONS_STARTED", 0, "") {

            @Override
            public void doWork() {
                try {
                    if (RestClient.isNetworkAvailable(AdSdk.getAppContext()) && !TextUtils.isEmpty(impressionId)) {
                        SessionManager.getInstance().loader.postImpressionStarted(impressionId);
                        // This is reached only when online, when the id is non-empty and when
                        // postImpressionStarted returned without throwing.
                        AdPresenter.this.onImpressionStarted();
                    }
                } catch (Throwable th) {
                    AdPresenter.this.notifyError(SdkException.create(2, th));
                }
            }
        });
    }

    @RequiresPermission("android.permission.INTERNET")
    @VisibleForTesting
    protected void trackReward(final String impressionId) {
        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("CAN_REWARD", 0, "") {

            @Override
            public void doWork() {
                try {
                    if (RestClient.isNetworkAvailable(AdSdk.getAppContext()) && !TextUtils.isEmpty(impressionId)) {
                        SessionManager.getInstance().loader.postImpressionFinished(impressionId);
                        // The reward check runs after postImpressionFinished returns, so the
                        // finished event always goes first; the check is made with this ad's
                        // placement id.
                        if (SessionManager.getInstance().loader.canReward(AdPresenter.this.getPlacementId())) {
                            AdPresenter.this.onRewardReady();
                        }
                    }
                } catch (Throwable th) {
                    AdPresenter.this.notifyError(SdkException.create(2, th));
                }
            }
        });
    }

    void onClick(String impressionId) {
        // A click with no campaign id, so it is tracked as a plain impression click.
        onLinkClicked(null, impressionId);
    }

    void onAdShown(String impressionId) {
        if (isShown()) {
            logTestInfo("Advertise is showing");
            L baseCallbacks = getCallback();
            if (baseCallbacks != null) {
                // onResume is the callback that tells the listener the ad is showing; the
                // impression-started post is queued after it.
                baseCallbacks.onResume();
            }
            trackImpressionStarted(impressionId);
        }
    }

    void onAdFinished(String impressionId) {
        if (isShown()) {
            logTestInfo("Advertise is finished");
            trackReward(impressionId);
        }
    }
}
