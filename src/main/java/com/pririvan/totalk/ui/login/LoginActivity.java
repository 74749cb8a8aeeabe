/*
 * Hosts the login flow. onCreate finishes LauncherActivity, sets a light status bar and then
 * either hands off to the permission screen or looks up the local country on a background thread
 * before showing LoginFragment. The static mCountryCode and mCountryRegion start as "1" and "US",
 * are overwritten by that lookup and are read again by gotoOAuth. Fragments are swapped into
 * R.id.container by addFragment. The static clearAllData and startLoginActivity both refuse to run
 * while a call is active. clearAllData tears down account state across the app; startLoginActivity
 * finishes every activity and starts this one in a new task.
 */
package com.pririvan.totalk.ui.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hyphenate.chat.EMClient;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.billing.BillingManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.login.LoginFragment;
import com.pririvan.totalk.push.GooglePushRegistrar;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.DeviceEmptyFragment;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.ui.other.RequestPermissionsActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DeviceIdManager;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.safedk.android.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Bundle keys under which LoginFragment and OAuthFragment receive the dialling code and
     * region.
     */
    public static final String ARG_COUNTRY_CODE = "arg_country_code";
    public static final String ARG_COUNTRY_REGION = "arg_country_region";

    /**
     * Static, so they are shared by every instance and outlive the activity within the process;
     * they keep these defaults until the country lookup succeeds.
     */
    public static String mCountryCode = "1";
    public static String mCountryRegion = "US";

    public static void clearAllData() {
        App app = App.instance();

        // With no App instance nothing is cleared at all.
        if (app == null) {
            return;
        }

        InCallVM inCallVM = App.instance().getAppViewModelProvider()
                .get(InCallVM.class);

        // 如果通话中
        if(inCallVM.getCallInfo().getValue() != null) {
            ToastUtils.showResId(R.string.incall_not_logout);
            return;
        }

        // The chat session ends with the app's (this device's push token unbound), then its local state.
        EMClient.getInstance().logout(true, null);
        ChatManager.getInstance().handleLogout();

        // Read before teardown because RewardAd.destroy needs an activity.
        Activity activity = AppLifecycleManager.getInstance().getTopActivity();

        // These static UI flags are reset so the next session starts from their initial values.
        DeviceEmptyFragment.sIsShow = true;
        LauncherActivity.sIsHasLock = false;

        // Teardown runs as billing, ads, push binding, then local database, then config, and the
        // device id cache last.
        BillingManager.getInstance().destroy();

        LocalNativeAdManager.preloadAd();
        TkInterstitialAd.getInstance().release();
        RewardAd.getInstance().destroy(activity);

        TkMobManager.getInstance().reset();

        GooglePushRegistrar.getInstance().unbindPushInfo();

        DatabaseManager.resetDatabase(app);

        AppConfig.getInstance().clearAll();

        DeviceIdManager.clearCache();
    }

    public static void startLoginActivity() {
        InCallVM inCallVM = App.instance().getAppViewModelProvider()
                .get(InCallVM.class);
        // 如果通话中
        if(inCallVM.getCallInfo().getValue() != null) {
            ToastUtils.showResId(R.string.incall_not_logout);
            return;
        }

        // Every existing activity is finished first, so the login screen ends up as the only
        // screen.
        AppLifecycleManager.getInstance().finishAllActivities();

        Intent intent = new Intent(App.instance(), LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application context
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityFromApplication(App.instance(), intent);
    }

    /**
     * add fragment
     *
     * @param fragment fragment
     * @param isHorizontal true - 横向移动，false - 无动画
     */
    public void addFragment(Fragment fragment, boolean isHorizontal, boolean isAddStack) {
        // Each call builds and commits its own transaction.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        if (isHorizontal) {
            // The four animations are enter, exit, pop-enter and pop-exit, so Back plays the
            // reverse slide.
            transaction.setCustomAnimations(R.anim.push_left_in,
                    R.anim.push_left_out, R.anim.push_right_in,
                    R.anim.push_right_out);
        }

        // replace removes whatever fragment currently fills the container.
        transaction.replace(R.id.container, fragment);
        if (isAddStack) {
            transaction.addToBackStack(null);
        }

        // commitAllowingStateLoss lets a commit go through even after the state is saved (for
        // example from an async callback), at the risk of losing it on restore. It returns a
        // back-stack id that is negative when nothing was added to the back stack, so the log
        // fires for calls such as the initial LoginFragment add.
        int add = transaction.commitAllowingStateLoss();
        if (add < 0) {
            AppLogger.debug("addFragment. add: " + add);
        }
    }

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    public void gotoOAuth(String action, String tk, String optionId) {
        Fragment fragment = new OAuthFragment();

        // Carries the current country values plus the action, bind token and option id under their
        // keys.
        Bundle args = new Bundle();
        args.putString(ARG_COUNTRY_CODE, mCountryCode);
        args.putString(ARG_COUNTRY_REGION, mCountryRegion);
        args.putString("action_key", action);
        args.putString("action_bind_token_key", tk);
        args.putString("action_bind_id_key", optionId);
        fragment.setArguments(args);

        addFragment(fragment, true, true);
        AppLogger.debug("addFragment. gotoOAuth: " + fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The helper sees every result first. super then forwards, as androidx FragmentActivity
        // does, results of fragment-started requests to that fragment.
        ThirdPartyLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 结束launch activity
        AppLifecycleManager.getInstance().finishActivitiesOfClass(LauncherActivity.class);

        // The light-status-bar flag and getColor(int, Theme) need API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(getResources().getColor(R.color.white, null));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // 启动权限申请
        if (RequestPermissionsActivity.startPermissionActivity(this)) {
            AppLogger.debug("------- NeedRequestPermissions:true --------");
        } else {
            AppLogger.debug("------- NeedRequestPermissions:false --------");
            setContentView(R.layout.activity_login);

            // getLocalCountry runs on a computation thread and the result arrives on the main
            // thread, where the fragment transaction is allowed. onError only logs, so on failure
            // no fragment is shown and the defaults remain.
            Observable.create((ObservableOnSubscribe<CountryCodesVO>) emitter -> {
                emitter.onNext(AppUtils.getLocalCountry());
                emitter.onComplete();
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CountryCodesVO>() {
                        @Override
                        public void onNext(CountryCodesVO vo) {
                            mCountryCode = vo.getCode();
                            mCountryRegion = vo.getRegion();

                            Fragment fragment = new LoginFragment();

                            Bundle args = new Bundle();
                            args.putString(ARG_COUNTRY_CODE, mCountryCode);
                            args.putString(ARG_COUNTRY_REGION, mCountryRegion);
                            fragment.setArguments(args);

                            // No animation and no back-stack entry, so Back from the first screen
                            // leaves the activity rather than showing an empty container.
                            addFragment(fragment, false, false);
                        }

                        @Override
                        public void onComplete() {
                            AppLogger.debug("onComplete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            AppLogger.debug("onError: " + e);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            AppLogger.debug("onSubscribe");
                        }
                    });
        }
    }

    /**
     * Logs a fixed tag, then starts the intent from the Application; a null intent is dropped.
     */
    public static void startActivityFromApplication(Application application, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        application.startActivity(intent);
    }
}
