/*
 * Keeps one app wall presenter per placement id in a static synchronized map, loads its markup on
 * a background task and then opens the full-screen activity. getInstance creates or reuses an
 * entry. loadAd checks SDK init, placement, loading and shown state, then enqueues a task tagged
 * "APP_WALL" that checks network and session, runs cacheAppWall and posts callbacks and
 * showAppWall to the main looper. The loading and ready flags are shared between the caller's
 * thread, the worker and the main thread. dispose and clearCache cancel that task and drop the
 * data, except for an instance that is already shown.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import app.callbacks.BaseCallbacks;
import ly.persona.sdk.model.SdkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppWallAd extends AdPresenter<AppWallAd, BaseCallbacks> {

    public static final String EXTRA_APP_WALL_AD = "AppWallAd";
    /**
     * Keyed by placement id, and a null id is stored under the empty string. The map makes single
     * calls atomic, but the check-then-get in getInstance needs the class lock as well.
     */
    private static final Map<String, AppWallAd> cache = Collections.synchronizedMap(new HashMap<String, AppWallAd>());

    @VisibleForTesting
    protected AdMarkup entity;

    @VisibleForTesting
    protected AppWallAd() {
        super();
    }

    /**
     * Gets a singleton instance of AppWallAd for given placementId
     *
     * @param placementId the placement id
     * @return instance of AppWallAd
     */
    public static AppWallAd getInstance(@NonNull  String placementId) {
        // A null id gives an instance with an empty placement, so isReady is false and loadAd
        // reports a code 1 error.
        final String pid = placementId != null ? placementId : "";
        // The first lookup takes no class lock. The second lookup, inside the lock, makes two
        // threads asking for the same new id end up with one shared instance.
        AppWallAd appWall = cache.containsKey(pid) ? cache.get(pid) : null;
        if (appWall == null) {
            synchronized (AppWallAd.class){
                appWall = cache.containsKey(pid) ? cache.get(pid) : null;
                if (appWall == null) {
                    appWall = new AppWallAd();
                    appWall.setPlacementId(pid);
                    cache.put(pid, appWall);
                }
            }
        }
        return appWall;
    }

    /**
     * Clears the cache of the AppWallAd for the given placement id and removes it,
     * unless it has already been shown.
     *
     * @param id the placement id
     */
    public static void dispose(@NonNull String id){
        // Null or empty ids are ignored, so this method never removes the entry stored under the
        // empty key.
        if(TextUtils.isEmpty(id)) return;
        AppWallAd appWall = cache.containsKey(id) ? cache.get(id) : null;
        // An instance whose screen is open stays cached and keeps its data.
        if(appWall != null && !appWall.isShown()) {
            appWall.clearCache();
            cache.remove(id);
            SdkLogger.logInfo("AppWallAd", "disposed");
        }
    }

    @Override
    protected void clearCache() {
        try {
            logTestInfo("Clear AppWall cache");
            // Stops any task loadAd enqueued under the "APP_WALL" tag before the base state and
            // the entity are reset.
            BackgroundExecutor.cancelTask("APP_WALL", true);
            super.clearCache();
            entity = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void load() {
        loadAd();
    }

    /**
     * @return whether the ad is ready and has a placement id
     */
    @Override
    public boolean isReady() {
        // showAppWall relies on this, so a loaded entity with an empty placement still counts as
        // not ready.
        return super.isReady() && !TextUtils.isEmpty(getPlacementId());
    }

    /**
     * Loads AppWall data into memory and then shows the AppWall
     */
    @Override
    protected void loadAd() {
        // Every failed check notifies an error and returns before setLoading(true), so the loading
        // flag changes only when a task is actually queued. Code 1 marks setup problems and code 5
        // marks state conflicts.
        if (!AdSdk.isInitialized()) {
            notifyError(SdkException.create(1, "You should initialize sdk first."));
            return;
        }
        if(TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
            return;
        }
        if (isLoading()) {
            notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
            return;
        }

        if (isShown()) {
            notifyError(SdkException.create(5, "Advertise already has been showed"));
            return;
        }
        // Set before enqueueing, so a second loadAd while the task waits in the queue fails the
        // isLoading check with code 5.
        setLoading(true);
        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("APP_WALL", 0, "") {
            @Override
            public void doWork() {
                try {
                    // The work itself runs off the main thread, while callbacks and the activity
                    // start are posted here to run on the UI thread.
                    final Handler uiHandler = new Handler(Looper.getMainLooper());
                    if(RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
                        SessionManager sessionManager = SessionManager.getInstance();
                        // On this path the error is reported directly from the worker thread, not
                        // posted.
                        if (!sessionManager.hasSessionKey()) {
                            setLoading(false);
                            notifyError(SdkException.create(1, "You should initialize sdk first."));
                            return;
                        }
                        // Notify about loading has been started
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BaseCallbacks callback = getCallback();
                                if(callback != null) callback.onCreate();
                            }
                        });
                        // Runs synchronously. When it returns, the runner's onStop has cleared
                        // loading and set ready from whether an entity arrived.
                        cacheAppWall();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BaseCallbacks callback = getCallback();
                                if(callback != null) {
                                    // The posts run in order: onCreate, then onPause on success or
                                    // onError when no entity arrived, then the show step. isLoaded
                                    // is read when each post runs, not when it is posted.
                                    if(isLoaded()) callback.onPause();
                                    else callback.onError(new RuntimeException("No ads available now"));
                                }
                            }
                        });

                        // Show AppWall Activity
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // showAppWall checks network, placement, shown state and readiness
                                // again, because any of them may change between posting and
                                // running.
                                if (isLoaded()) showAppWall();
                            }
                        });
                    }else{
                        setLoading(false);
                        notifyError(SdkException.create(3, "No network"));
                    }

                } catch (Throwable t){
                    // Any throwable clears loading and reports code 2 with the cause attached.
                    setLoading(false);
                    notifyError(SdkException.create(2, "loadAd", t));
                }
            }
        });
    }

    @Override
    final String getEntityId() {
        // Null before a load finishes and after clearCache.
        return entity == null ? null : entity.htmlTag;
    }

    String getEntityName() {
        return entity == null ? null : entity.impressionId;
    }

    /**
     * Tries up to three times to load the entity into memory
     */
    private void cacheAppWall() {
        // onStart clears the old entity. hasNext stops further steps once the loader returns one,
        // and runCycles is given 3. onStop sets ready only when the entity is non-null.
        new CountedRunner<AdMarkup>(){
            @Override
            void onStart() {
                setLoading(true);
                entity = null;
            }

            @Override
            boolean hasNext() {
                return entity == null;
            }

            @Override
            void step() {
                entity = SessionManager.getInstance().loader.getAppWall(getPlacementId());
                logTestInfo(entity == null ? "AppWall is empty" : "Got AppWall entity");
            }

            @Override
            void onStop() {
                setLoading(false);
                setReady(entity != null);
                String message = isLoaded() ? "AppWall caching is finished" : "AppWall caching failed";
                logTestInfo(message);
            }
        }.runCycles(3);
    }

    /**
     * Shows AppWall Activity
     */
    private void showAppWall() {
        // Every failed check reports its error and starts no activity. Example: a shown instance
        // gets code 5, and a loaded entity with an empty placement gets code 1.
        if (!RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
            // No network
            notifyError(SdkException.create(3, "No network"));
            return;
        }
        if(TextUtils.isEmpty(getPlacementId())) {
            notifyError(SdkException.create(1, "placementId should not be empty."));
            return;
        }
        if (isShown()) {
            notifyError(SdkException.create(5, "Advertise already has been showed"));
            return;
        }
        if (!isReady()) {
            notifyError(SdkException.create(4, "No ads available now"));
            return;
        }

        Intent intent = new Intent(AdSdk.getAppContext(), AppWallActivity.class);
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The placement id travels as the extra, not the instance itself.
        intent.putExtra(EXTRA_APP_WALL_AD, getPlacementId());
        SdkLogger.debug("Starting AppWall activity");
        AppWallAd.safedkStartActivity(AdSdk.getAppContext(), intent);
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. Otherwise the intent is passed to
        // BrandSafetyUtils.detectAdClick before the activity starts.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
        context.startActivity(intent);
    }
}
