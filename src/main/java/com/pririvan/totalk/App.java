package com.pririvan.totalk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import androidx.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.tkmob.core.util.AdvertisingIdHelper;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.file.FileUtil;
import com.google.firebase.FirebaseApp;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.List;
import java.util.Objects;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;

public class App extends AdApplication implements ViewModelStoreOwner {

    /**
     * Set in onCreate; instance() throws NullPointerException with "Application is null" if it is
     * read earlier.
     */
    private static App sInstance;

    /**
     * Marks that the phone-state filter block in onCreate has run, so that block runs at most once
     * per App object.
     */
    private boolean mReceiverRegister = false;
    /**
     * App-scoped store: every provider from getAppViewModelProvider uses it, so a LoginVM or
     * InCallVM fetched in different classes is the same instance.
     */
    private ViewModelStore mAppViewModelStore;

    public static DisplayMetrics getMetrics() {
        return instance().getResources().getDisplayMetrics();
    }

    public static App instance() {
        Objects.requireNonNull(sInstance, "Application is null");
        return sInstance;
    }

    /**
     * Foreground means an activity resume not yet matched by a pause. Visible means a start not
     * yet matched by a stop.
     */
    public static boolean isAppInForeground() {
        return AppLifecycleManager.getInstance().hasUnmatchedResume();
    }

    public static boolean isAppVisible() {
        return AppLifecycleManager.getInstance().hasUnmatchedStart();
    }

    /**
     * The null check drops broadcasts sent before onCreate. sendBroadcast returns whether any
     * registered receiver matched the action, and that result is logged.
     */
    public static void sendCallLogChangeBroadcast() {
        if (sInstance != null) {
            Intent intent = new Intent("com.pririvan.totalk.call_log");
            boolean ret = LocalBroadcastManager.getInstance(sInstance).sendBroadcast(intent);
            AppLogger.debug("sendCallLogChangeBroadcast send ==> " + ret);
        }
    }

    public static void sendLaunchADChangeBroadcast() {
        if (sInstance != null) {
            Intent intent = new Intent("com.pririvan.totalk.launch.ad");
            boolean ret = LocalBroadcastManager.getInstance(sInstance).sendBroadcast(intent);
            AppLogger.debug("sendLaunchADChangeBroadcast send ==> " + ret);
        }
    }

    public static void sendMsgChangeBroadcast() {
        if (sInstance != null) {
            Intent intent = new Intent("com.pririvan.totalk.MSG_CHANGED");
            LocalBroadcastManager.getInstance(sInstance).sendBroadcast(intent);
        }
    }

    public static void sendVipInfoChangeBroadcast() {
        if (sInstance != null) {
            Intent intent = new Intent("com.pririvan.totalk.vip_info");
            boolean ret = LocalBroadcastManager.getInstance(sInstance).sendBroadcast(intent);
            AppLogger.debug("sendVipInfoChangeBroadcast send ==> " + ret);
        }
    }

    /**
     * 判断当前进程是否为应用主进程
     *
     * @param context 上下文
     * @return {@code true} or {@code false}
     */
    private boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        String packageName = context.getPackageName();
        final int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : procInfo) {
            if (info == null) continue;

            if (info.pid == myPid && TextUtils.equals(packageName, info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new provider on each call, but all of them share mAppViewModelStore, so a
     * ViewModel class maps to a single instance app-wide.
     */
    public ViewModelProvider getAppViewModelProvider() {
        return new ViewModelProvider(this);
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return mAppViewModelStore;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes classes in secondary dex files loadable
        // before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/pririvan/totalk/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        // The instance and the store must exist before super.onCreate, because
        // AdApplication.onCreate reaches App.instance() and getAppViewModelProvider through
        // getUserInfo.
        sInstance = this;
        mAppViewModelStore = new ViewModelStore();
        // Also runs before super.onCreate, ahead of any startup request or ad loading.
        CallManager.getInstance().stopServerlessService();

        super.onCreate();
        AdvertisingIdHelper.prefetch();

        AppLogger.debug("App create.");
        // A failed factory config copy is only logged, so startup continues without it.
        try{
            FileUtil.copyFactoryConfig();
        }catch (Exception e){
            AppLogger.debug("_____++++++++++>>>>" + e);
        }
        LauncherNativeAdManager.getInstance().loadNativeAd(this, true);

        FirebaseApp.initializeApp(this);
        // AppLifecycleManager gets activity callbacks from here on; isAppInForeground,
        // isAppVisible and the ad managers' top-activity checks read its state.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifeObserver());
        registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance());

        FYRtcEngine.setLogFilter(AppConfig.getInstance().getSdkLogLevel());

        com.pririvan.tkmob.core.util.Logger.setLevel(AppConfig.getInstance().getAppLogLevel());
        if (!mReceiverRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            // Integer.MAX_VALUE is the highest priority a filter can be given.
            intentFilter.setPriority(Integer.MAX_VALUE);
            mReceiverRegister = true;
        }

        StartAppAd.disableSplash();
        StartAppAd.enableConsent(this, false);

        // Picasso allows only one singleton, and setting it after it exists throws
        // IllegalStateException. RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, so a
        // 1080x1080 bitmap takes about 2.3 MB instead of 4.7 MB.
        Picasso.setSingletonInstance(
                new Picasso.Builder(this)
                        .downloader(new OkHttp3Downloader(FileUtil.getImageCacheDir(this)))
                        .defaultBitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        // Makes ExoPlayer the global backend for the video views that use VideoViewManager's
        // configuration.
        VideoViewConfig playerConfig = VideoViewConfig.newBuilder()
                .setPlayerFactory(ExoMediaPlayerFactory.create())
                .build();
        VideoViewManager.setConfig(playerConfig);
    }
}
