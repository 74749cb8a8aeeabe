/*
 * Wraps one MaxAppOpenAd at a time. loadFirstOpen creates and loads a fresh ad. The MaxAdListener
 * callbacks update the loading and showing flags and notify a one-shot load listener.
 * showAdIfAvailable displays the ad and stores the listener that the display callbacks report to.
 * After a successful first load while the app is resumed, away from the launcher and chat screens
 * and with no call in progress, it starts EmptyActivity. A hidden or failed ad is destroyed and
 * nulled, so another loadFirstOpen is needed before the next show.
 */
package com.pririvan.totalk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.util.AppLogger;

import java.util.Date;

/**
 * Loads and shows AppLovin app open ads.
 */
public class ApplovinAppOpenAdManager implements LifecycleObserver, MaxAdListener {

    public static final String AD_ID = "YOUR_APPLOVIN_AD_UNIT_ID";
    private MaxAppOpenAd appOpenAd;
    /**
     * One-shot: cleared right after it receives a result, so each set listener hears about at most
     * one load.
     */
    private AdApplication.AdLoadListener mOnAdLoadListener;
    private AdApplication.OnShowAdCompleteListener onShowAdCompleteListener;
    /**
     * Blocks overlapping loads while a request is in flight.
     */
    private boolean isLoadingAd = false;
    private boolean isShowing = false;
    /**
     * True until the first load finishes, whether it succeeds or fails; only that first success
     * can auto-launch EmptyActivity.
     */
    public boolean isFirstLoad = true;
    private long loadTime = 0;
    private long startLoadTime = 0;
    /**
     * Constructor.
     */
    public ApplovinAppOpenAdManager() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void destroy(){
        if(appOpenAd != null){
            appOpenAd.destroy();
        }
    }

    public long getStartLoadTime() {
        return startLoadTime;
    }

    /**
     * Check if ad exists and is ready to be shown.
     *
     * @return boolean to represent if ad is ready to be shown.
     */
    public boolean isAdAvailable() {
        AppLogger.debug("ApplovinAppOpenAdManager, isAdAvailable: " + (appOpenAd != null && appOpenAd.isReady()));
        return appOpenAd != null && appOpenAd.isReady();
    }

    public void loadFirstOpen(Context context){
        AppLogger.debug("ApplovinAppOpenAdManager, load Ad isLoadingAd: " + isLoadingAd);
        AppLogger.debug("ApplovinAppOpenAdManager, load Ad isAccountAvailable: " + AppConfig.getInstance().isAccountAvailable());
        AppLogger.debug("ApplovinAppOpenAdManager, load Ad isVip: " + AppConfig.getInstance().isVip());
        AppLogger.debug("ApplovinAppOpenAdManager, load Ad isAdAvailable: " + isAdAvailable());

        // Skips loading when a load is already running, there is no usable account, the user is
        // VIP or an ad is already ready. A pending listener still gets the current availability;
        // for example, a VIP user with no ad gets false.
        if(isLoadingAd || !AppConfig.getInstance().isAccountAvailable() || AppConfig.getInstance().isVip() || isAdAvailable()){
            if(mOnAdLoadListener != null){
                mOnAdLoadListener.onAdLoadResult(isAdAvailable());
                mOnAdLoadListener = null;
            }
            return;
        }

        isLoadingAd = true;
        isShowing = false;
        startLoadTime  = System.currentTimeMillis();
        AppLogger.debug("ApplovinAppOpenAdManager, start load isAppInForeground: " + AppLifecycleManager.getInstance().hasUnmatchedResume());
        // Destroys the previous ad before replacing it, so the manager never holds two
        // MaxAppOpenAd objects.
        if(appOpenAd != null){
            appOpenAd.destroy();
        }
        appOpenAd = new MaxAppOpenAd(AD_ID, context);
        appOpenAd.setListener(this);
        appOpenAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AppLogger.debug("ApplovinAppOpenAdManager, onAdSkip");
        if(appOpenAd != null){
            appOpenAd.destroy();
        }
        appOpenAd = null;
        onShowAdCompleteListener.onAdSkipped();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        AppLogger.debug("ApplovinAppOpenAdManager, onAdShow");
        onShowAdCompleteListener.onAdShown();
        // Set after onAdShown; the 1500 ms check in showAdIfAvailable reads this flag to decide
        // whether to report a skip.
        isShowing = true;
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        AppLogger.debug("ApplovinAppOpenAdManager, onAdSkip");
        if(appOpenAd != null){
            appOpenAd.destroy();
        }
        appOpenAd = null;
        isShowing = false;
        onShowAdCompleteListener.onAdSkipped();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        AppLogger.error("ApplovinAppOpenAdManager, e: " + error.getMessage());
        loadTime = (new Date()).getTime();
        // A failed first load also clears isFirstLoad, so a later successful load will not
        // auto-launch EmptyActivity.
        isFirstLoad = false;
        isLoadingAd = false;
        if(mOnAdLoadListener != null){
            mOnAdLoadListener.onAdLoadResult(false);
            mOnAdLoadListener = null;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AppLogger.debug("ApplovinAppOpenAdManager, onAdLoaded.");
        loadTime = (new Date()).getTime();
        isLoadingAd = false;
        if(mOnAdLoadListener != null){
            mOnAdLoadListener.onAdLoadResult(true);
            mOnAdLoadListener = null;
        }

        Activity topActivity = AppLifecycleManager.getInstance().getTopActivity();
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);

        // All conditions must hold: first load, top activity neither LauncherActivity nor
        // ChatActivity, no call info in the shared InCallVM, app resumed and no ad showing.
        if(isFirstLoad && !(topActivity instanceof LauncherActivity) && !(topActivity instanceof ChatActivity) && (inCallVM.getCallInfo().getValue() == null) && App.isAppInForeground() && !sIsShowing()
                ){
            // Finishes existing EmptyActivity instances first, so only the new one remains.
            AppLifecycleManager.getInstance().finishActivitiesOfClass(EmptyActivity.class);
            EmptyActivity.start(true);
        }

        isFirstLoad = false;
    }


    /**
     * Whether an app open ad is currently showing.
     */
    public boolean sIsShowing() {
        return isShowing;
    }

    public void setAdLoadListener(AdApplication.AdLoadListener onAdLoadListener) {
        this.mOnAdLoadListener = onAdLoadListener;
    }

    /**
     * Stores the listener, then reports onAdSkipped if no ad is ready. It returns with no callback
     * when the account is unusable, and reports onAdSkipped if an ad is already showing. Otherwise
     * it shows the ad.
     */
    public void showAdIfAvailable(@NonNull final Activity activity, @NonNull AdApplication.OnShowAdCompleteListener listener) {
        onShowAdCompleteListener = listener;

        // If the app open ad is not available yet, invoke the callback.
        if (!isAdAvailable()) {
            AppLogger.debug("ApplovinAppOpenAdManager, The app open ad is not ready yet.");
            listener.onAdSkipped();
            return;
        }

        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        if(isShowing){
            AppLogger.debug("ApplovinAppOpenAdManager, The app open ad is already showing.");
            listener.onAdSkipped();
            return;
        }

        AppLogger.debug("ApplovinAppOpenAdManager, Will show ad.");
        appOpenAd.showAd();
        // If onAdDisplayed has not set isShowing within 1500 ms, the caller is told the ad was
        // skipped so its flow can go on.
        TkMobUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("ApplovinAppOpenAdManager, runOnUiThreadDelayed 1500 isShowing: " + isShowing);
                if(!isShowing){
                    listener.onAdSkipped();
                    isShowing = false;
                }
            }
        }, 1500);
    }
}
