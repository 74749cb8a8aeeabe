/*
 * Holds the SDK's process-wide state and runs its one-time start-up. initWithCallback records the
 * app id and application context. On a background thread it then clears cached ad files, checks
 * the network and asks SessionManager to load a session, and it reports success or failure to the
 * caller on the main thread. The static instance doubles as the initialized flag: it is set as
 * soon as init starts and cleared on any failure, so a later init can retry. When campaign caching
 * is enabled, loading the session is followed by preloading the video interstitial and rewarded
 * video placements.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ly.persona.sdk.model.SdkException;

import java.util.List;

public final class AdSdk {
    /**
     * Non-null from the start of init until a failure resets it; volatile so the background and
     * main threads see each reset.
     */
    private static volatile AdSdk instance = null;
    /**
     * Kept even after a failed init, so getAppContext can still return a context when
     * isInitialized is false.
     */
    private static Context appContext;
    /**
     * Shared request data that receives the app id and the collected device info.
     */
    public final static RequestData core = new RequestData();

    public interface InitCallback {
        void onFailure(Throwable throwable);

        void onSuccess();
    }

    /**
     * Stores the application context rather than the given one, so the static field does not keep
     * a passed-in Activity alive.
     */
    private AdSdk(Context context, String appId) {
        appContext = context.getApplicationContext();
        core.setAppId(appId);
    }

    public static void init(Context context, String appId) {
        initWithCallback(context, appId, null);
    }

    /**
     * Every failure here is caught and logged, so preloading can never make a successful init
     * report failure.
     */
    private static void preloadAds() {
        try {
            List<Initialization.Placement> placements = SessionManager.getInstance().getCampaigns();

            if (CollectionUtils.isNotEmpty(placements)) {
                for (Initialization.Placement placement : placements) {
                    // Only these two placement types are preloaded; any other type is skipped
                    // without notice.
                    switch (placement.type) {
                        case "video_interstitial":
                        case "rewarded_video":
                            CampaignAd.getInstance(placement.id).loadAd();
                            break;
                        default:
                            break;
                    }
                }
            }
        }  catch (Throwable t) {
            SessionManager.getInstance().loader.logError(t, "Can't preCache ads after initialization");
        }
    }

    /**
     * A null callback makes this a no-op; otherwise the failure is delivered on the main thread,
     * whatever thread calls this.
     */
    private static void notifyFailure(final InitCallback callback, final Throwable throwable) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onFailure(throwable);
                }
            });
        }
    }

    static void onInitialized(){
        preloadAds();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AdSdk getInstance(){
        return instance;
    }

    /**
     * A repeated call while an instance exists is rejected with error 101 on the main thread and
     * changes no state.
     */
    public static void initWithCallback(Context context, String appId, final InitCallback callback) {
        if (isInitialized()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onFailure(SdkException.create(101, "Advertise already has been initialized"));
                    }
                }
            });

            return;
        }

        // Logging is switched off on every init, so setLogEnabled(true) only has effect when
        // called after init.
        SdkLogger.setLoggingEnabled(false);
        SdkLogger.setFileLoggingEnabled(false);

        // instance is set before the background work, so isInitialized is already true while
        // initialization runs. It is reset to null on no network, an empty token or an exception,
        // which allows init to be called again.
        instance = new AdSdk(context, appId);
        SdkLogger.info(String.format("Initialize sdk with appId = %s", appId));

        BackgroundExecutor.executeInBackground(new Runnable() {
            @Override
            public void run() {
            core.collectDeviceInfo(appContext, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cached popup, web, video and native files are cleared before the session
                        // loads, so no assets from an earlier run are reused.
                        CacheFiles.clearPopupOffers();
                        CacheFiles.clearWebAndVideos();
                        CacheFiles.clearNative();
                        boolean hasConnection = RestClient.isNetworkAvailable(appContext);

                        if (hasConnection) {
                            SessionManager.getInstance().loadSession();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Success is judged on the main thread by whether loadSession
                                    // left a session key; without one, the instance is cleared and
                                    // error 1 is reported.
                                    if (SessionManager.getInstance().hasSessionKey()) {
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } else {
                                        instance = null;
                                        if (callback != null) {
                                            callback.onFailure(SdkException.create(1, "Token is empty"));
                                        }
                                    }
                                }
                            });

                            // Preloading runs on this background thread and may start before the
                            // posted success callback runs.
                            if (CampaignCache.isEnabled()) {
                                onInitialized();
                            }
                        } else {
                            SdkLogger.error("No network");
                            notifyFailure(callback, SdkException.create(3, "No network"));
                            instance = null;
                        }
                    } catch (Throwable t) {
                        SdkLogger.logException("init",t);
                        notifyFailure(callback, SdkException.create(3, t));
                        instance = null;
                    }
                }
            });
            }
        });
    }

    public static boolean isInitialized() {
        // Logs an error whenever no instance exists, including the check made at the start of the
        // first init.
        if(getInstance() == null){
            SdkLogger.error("You should initialize sdk first.");
            return false;
        }

        return true;
    }

    /**
     * True only after a successful session load, while isInitialized is already true during
     * start-up.
     */
    public static boolean isReady() {
        return isInitialized() && SessionManager.getInstance().hasSessionKey();
    }

    public static void setLogEnabled(boolean loggingEnabled) {
        SdkLogger.setLoggingEnabled(loggingEnabled);
    }
}
