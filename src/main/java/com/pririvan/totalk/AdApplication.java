/*
 * Application base class that, when created, registers itself for activity and process lifecycle
 * callbacks, starts the account-dependent startup requests and creates one AdMob and one AppLovin
 * app-open ad manager before loading both. Availability and showing queries check the AdMob
 * manager first and fall back to the AppLovin one, and showAdIfAvailable follows the same
 * priority. Both managers only exist after onCreate, so loadAppOpen and showAdIfAvailable must not
 * run before it, while isAdAvailable and isShowing tolerate null managers. The activity lifecycle
 * callbacks are all empty.
 */
package com.pririvan.totalk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.sdk.AppLovinSdk;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.util.AppLogger;

import java.util.Locale;
import java.util.TreeMap;

public class AdApplication extends DemoApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public interface AdLoadListener {
        void onAdLoadResult(boolean isAvailable);
    }

    public AdmobAppOpenAdManager admobAppOpenAdManager;
    public ApplovinAppOpenAdManager applovinAppOpenAdManager;

    /**
     * Returns at once when no account id is stored; otherwise it fetches videos, has the
     * app-scoped LoginVM log in and posts the account id to the bind-list endpoint, saving the raw
     * response string in AppConfig only when the request succeeds.
     */
    private void getUserInfo() {
        String accountId = AppConfig.getInstance().getAccountId();
        if(TextUtils.isEmpty(accountId)){
            return;
        }

        ApiHelper.fetch9gagVideos("");
        // App.instance() is usable here because App.onCreate sets its static instance and
        // ViewModelStore before calling this class's onCreate.
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        AppLogger.debug("IM--> AdApplication, loginEm");
        // Locale.ROOT keeps the lower-casing independent of the device language, so the same id
        // always yields the same login name.
        loginVM.loginEm(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", accountId);
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getOauthBindListUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback(){

            @Override
            public void onSuccess(String bindListStr) {
                AppConfig.getInstance().setOauthBindList(bindListStr);
            }
        });
    }

    public AdmobAppOpenAdManager getAppOpenAdManager() {
        return admobAppOpenAdManager;
    }

    /**
     * True when either network has a ready ad; for example, AdMob not ready but AppLovin ready
     * still gives true.
     */
    public boolean isAdAvailable() {
        if(admobAppOpenAdManager != null && admobAppOpenAdManager.isAdAvailable()){
            return true;
        }else if(applovinAppOpenAdManager != null && applovinAppOpenAdManager.isAdAvailable()){
            return true;
        }

        return false;
    }

    public boolean isShowing(){
        if(admobAppOpenAdManager != null && admobAppOpenAdManager.isShowing()){
            return true;
        } else if(applovinAppOpenAdManager != null && applovinAppOpenAdManager.sIsShowing()){
            return true;
        }

        return false;
    }

    /**
     * Both managers must already be constructed. The AppLovin load waits for the SDK
     * initialization callback, so loadFirstOpen only runs once the SDK is ready.
     */
    public void loadAppOpen(){
        admobAppOpenAdManager.loadAd(this, "ca-app-pub-0000000000000000/0000000000");
        AppLovinSdk.initializeSdk(this, configuration -> {
            applovinAppOpenAdManager.loadFirstOpen(App.instance());
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering this object supplies the activity callbacks; all of them are empty below.
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        /**
         * get and save api data for later use
         */
        getUserInfo();

        TkMobManager.getInstance().initSdk(this);

        // The managers must be created here, before loadAppOpen, which dereferences both without
        // checks.
        admobAppOpenAdManager = new AdmobAppOpenAdManager();
        applovinAppOpenAdManager = new ApplovinAppOpenAdManager();

        loadAppOpen();
    }

    /**
     * Shows an app open ad.
     *
     * @param activity                 the activity that shows the app open ad
     * @param onShowAdCompleteListener the listener to be notified when an app open ad is complete
     */
    public void showAdIfAvailable( @NonNull final Activity activity, @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
        // AdMob wins when both are ready. AppLovin is shown only when AdMob is not ready and it is
        // not already showing. When neither is ready, the listener receives no callback from this
        // method.
        if(admobAppOpenAdManager.isAdAvailable()){
            admobAppOpenAdManager.showAd(activity, onShowAdCompleteListener);
        }else if(applovinAppOpenAdManager.isAdAvailable()){
            if(applovinAppOpenAdManager.sIsShowing()){
                return;
            }
            applovinAppOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
        }
    }

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface OnShowAdCompleteListener {
        void onAdSkipped();

        void onAdShown();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
