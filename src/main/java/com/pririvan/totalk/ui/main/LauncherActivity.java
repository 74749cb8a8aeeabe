/*
 * Runs the launch screen, which decides when and where the app goes on start. onCreate registers
 * three notification channels and then takes one of three paths: straight to initView if the basic
 * permissions are granted, the terms dialog first, or a permission request. initView lays out the
 * splash and hooks up one ad source: an app-open ad listener for non-VIP users, or a native ad
 * container for VIP users. It then runs an environment check and calls enter. enter and the ad
 * callbacks all schedule the same mRun on mDelayedHandle, so whichever posts last decides when
 * mRun opens MainActivity or LoginActivity and closes this screen.
 */
package com.pririvan.totalk.ui.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.AdApplication;
import com.pririvan.totalk.AdmobAppOpenAdManager;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.business.FoReportWorker;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.util.SafetyChecker;
import com.pririvan.totalk.util.UriUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hyphenate.easeui.model.EaseNotifier;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * 程序启动页
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener {
    /**
     * When true, mRun returns without navigating, so the launcher stays up. The field is static,
     * so every launcher instance sees the same value, and nothing in this class writes it.
     */
    public static boolean sIsHasLock;
    /**
     * Longest wait in ms, counted from the native ad manager's load start time, before enter lets
     * mRun run. For example, if 1200 ms have passed, enter waits the remaining 3800 ms.
     */
    private final long DURATION_TIME = 5000;
    /**
     * How long an installed native ad stays on screen before mRun runs. Each install restarts this
     * full 5000 ms.
     */
    private final long NATIVE_SHOW_DURATION_TIME = 5000;
    private AlertDialog mAlertDialog;
    /**
     * Handler returned by TkMobUtils.runDelayed in enter. It is null until enter runs, so ad
     * callbacks that arrive earlier only skip rescheduling and navigation is not lost.
     */
    private Handler mDelayedHandle;
    private AlertDialog mPermissionDialog;
    /**
     * Ignores the success flag: any app-open load result cancels the pending mRun and reposts it
     * with zero delay, so the launcher leaves as soon as the ad reports.
     */
    private AdApplication.AdLoadListener mOnAdLoadListener = new AdApplication.AdLoadListener() {
        @Override
        public void onAdLoadResult(boolean sIsSuccess) {
            if (null != mDelayedHandle) {
                mDelayedHandle.removeCallbacks(mRun);
                mDelayedHandle.postDelayed(mRun, 0);
            }
        }
    };
    /**
     * Native ad callbacks. A failure leaves at once, like the app-open path, and an install shows
     * the ad and restarts the countdown.
     */
    private LauncherNativeAdManager.NativeAdInstallListener mNativeInstallListener = new LauncherNativeAdManager.NativeAdInstallListener() {
        @Override
        public void onAdLoadFailed() {
            if (null != mDelayedHandle) {
                mDelayedHandle.removeCallbacks(mRun);
                mDelayedHandle.postDelayed(mRun, 0);
            }
        }

        @Override
        public void onAdInstalled() {
            Log.d("tt", "LauncherActivity,  LauncherNative InstallSuccess ");
            // Hides the plain splash and shows the ad layout that the native ad was placed into.
            findViewById(R.id.ad_launch_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.launch_layout).setVisibility(View.GONE);
            if (null != mDelayedHandle) {
                mDelayedHandle.removeCallbacks(mRun);
                // Replaces whatever delay enter chose with NATIVE_SHOW_DURATION_TIME, so a shown
                // ad always gets its full 5000 ms.
                mDelayedHandle.postDelayed(mRun, NATIVE_SHOW_DURATION_TIME);
            }
        }
    };
    /**
     * Set when the user is sent to the app's system settings after a permanent denial. onResume
     * clears it and checks the permissions again once.
     */
    private boolean needCheck = false;
    /**
     * The single exit from the launcher. It picks LoginActivity unless AppConfig reports a usable
     * account, then detaches every ad hook before leaving so no callback can reach a finished
     * activity.
     */
    private final Runnable mRun = () -> {
        if (sIsHasLock) {
            return;
        }
        Class target;
        Intent intent;
        if (AppConfig.getInstance().isAccountAvailable()) {
            target = MainActivity.class;
            intent = new Intent(LauncherActivity.this, MainActivity.class);
        } else {
            target = LoginActivity.class;
            intent = new Intent(LauncherActivity.this, LoginActivity.class);
        }
        // Drops this activity's listener references. The managers' own references are cleared just
        // below through setOnAdLoadListener(null) and setAdContainer(null, null).
        mOnAdLoadListener = null;
        mNativeInstallListener = null;
        LauncherNativeAdManager.getInstance().clearContainer();
        AdmobAppOpenAdManager appOpenAdManager = ((AdApplication) getApplication()).getAppOpenAdManager();
        if (appOpenAdManager != null) {
            appOpenAdManager.setOnAdLoadListener(null);
        }
        LauncherNativeAdManager.getInstance().setAdContainer(null, null);
        // Asks AppLifecycleManager to finish activities of the target class before a new one is
        // started.
        AppLifecycleManager.getInstance().finishActivitiesOfClass(target);
        this.startActivity(intent);
        finish();
        // Called after finish() so the launcher closes without a transition animation.
        overridePendingTransition(0, 0);
    };

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    /**
     * Left empty so the back key does nothing while the launcher is showing.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs only while no referrer is stored. The referrer is saved on the first successful lookup,
     * so later launches skip the service connection. The connection is closed for every response
     * code, and a disconnect is only logged.
     */
    private void checkIsFirstOpen() {
        if (TextUtils.isEmpty(CommonConfig.getInstance().getReferrer())) {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            Log.i("tt", "LauncherActivity, InstallReferrer " + response.getInstallReferrer());
                            Log.i("tt", "LauncherActivity, GooglePlayInstantParam " + response.getGooglePlayInstantParam());
                            Log.i("tt", "LauncherActivity, InstallBeginTimestampSeconds " + response.getInstallBeginTimestampSeconds());
                            Log.i("tt", "LauncherActivity, ReferrerClickTimestampSeconds " + response.getReferrerClickTimestampSeconds());
                            CommonConfig.getInstance().setReferrer(response.getInstallReferrer());
                            // Looks for a hidden file with the name shown below in the external
                            // storage root when that storage is mounted, and in the app's private
                            // files directory otherwise. FoReportWorker starts only while that
                            // file is absent.
                            String directory = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().toString() : getFilesDir().getAbsolutePath();
                            File file = new File(directory, ".android_devices_iden");
                            if (!file.exists()) {
                                FoReportWorker.start();
                            }
                        } catch (Exception e) {
                            // A failure in the lookup or the file check is only logged. The
                            // connection is still ended below.
                            AppLogger.error("LauncherActivity, onInstallReferrerSetupFinished e: " + e);
                        }
                    }
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.e("tt", "LauncherActivity, onInstallReferrerServiceDisconnected");
                }
            });
        }
    }

    /**
     * If all the basic permissions are already granted, the screen is built. Otherwise they are
     * requested. onGranted continues only when `all` is true, and a denial shows the permission
     * dialog with the library's `never` flag.
     */
    private void checkPermission() {
        if (XXPermissions.isGranted(LauncherActivity.this, PermissionRequest.BASIC_PERMISSIONS)) {
            Log.d("tt", "LauncherActivity, hasPermissions loadAd");
            initView();
        } else {
            Log.d("tt", "LauncherActivity, request Permissions");
            // Dismisses an earlier explanation dialog so it does not stay up behind the new system
            // prompt.
            if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                mPermissionDialog.dismiss();
            }
            XXPermissions.with(LauncherActivity.this)
                    .permission(PermissionRequest.BASIC_PERMISSIONS)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            AppLogger.debug("LauncherActivity, request onGranted: " + permissions);
                            AppLogger.debug("LauncherActivity, request all: " + all);
                            if (all) {
                                initView();
                                if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                                    mPermissionDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            OnPermissionCallback.super.onDenied(permissions, never);
                            Log.d("tt", "LauncherActivity, onDenied: " + permissions);
                            Log.d("tt", "LauncherActivity, never: " + never);
                            showPermissionDialog(never);
                        }
                    });
        }
    }

    /**
     * Computes the delay before mRun. The app-open path always uses 0. The native path uses 0 when
     * no native id is configured or needDelay is false; otherwise it waits out the rest of
     * DURATION_TIME. For example, a load that started 1800 ms ago gives 5000 - 1800 = 3200. Once
     * 5000 ms or more have passed, the delay stays 0.
     */
    private void enter(boolean needDelay, boolean isAppOpen) {
        String nativeId = CommonConfig.getInstance().getNativeId();
        long duration = 0;
        if (!isAppOpen) {
            long elapsed = System.currentTimeMillis() - LauncherNativeAdManager.getInstance().getLoadStartTime();
            if (TextUtils.isEmpty(nativeId)) {
                Log.d("tt", "LauncherActivity: enter nativeId is null " + duration);
            } else {
                if (needDelay && elapsed < DURATION_TIME) {
                    duration = DURATION_TIME - elapsed;
                }
            }
        }
        Log.d("tt", "LauncherActivity: enter delayedDuration " + duration);
        // Overwrites mDelayedHandle on each call, so later ad callbacks reschedule mRun on the
        // newest handler.
        mDelayedHandle = TkMobUtils.runDelayed(mRun, duration);
    }

    /**
     * Builds the dialog only once and reuses it. It cannot be cancelled, so the user must choose
     * retry or exit.
     */
    private void showPermissionDialog(boolean never) {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this).setCancelable(false)//设置点击屏幕和按回退键是否可以退出 ,点击之外的屏幕也不会响应
                    .setTitle(R.string.warning)//设置标题
                    .setMessage(R.string.required_permissions_promo)//设置文本框内容
                    .setPositiveButton(R.string.ok, null)//设置确定按钮，确定是无动作的
                    .setNegativeButton(R.string.cancel, (dialog, which) -> ChatManager.getInstance().exitApp())//设置退出按钮，退出是直接退出应用
                    .create();
        }
        // Shows the dialog only if it is not already showing and the activity is not destroyed,
        // which avoids showing a window for a dead activity.
        if (!mPermissionDialog.isShowing() && !isDestroyed()) {//判断警告框是否正在显示或者Activity是否要销毁掉
            mPermissionDialog.show();

        }
        // The positive button's listener is replaced after show() so the click does not close the
        // dialog by default. It is reinstalled on every call so it uses the current `never` value.
        mPermissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            mPermissionDialog.dismiss();
            if (!never) {
                checkPermission();
            } else {
                needCheck = true;
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the terms dialog that must be accepted before permissions are requested. A new dialog
     * is built on each call, after any showing one is dismissed.
     */
    private void showWarnAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        String tv1 = getResources().getString(R.string.eula_terms_of_service1);
        String tv2 = getResources().getString(R.string.eula_terms_of_service2);
        String agreement = getResources().getString(R.string.agree_and_continue);
        View view = View.inflate(this, R.layout.launcher_eula_dialog, null);
        TextView eulaTV1 = view.findViewById(R.id.eula_tv1);
        TextView eulaTV2 = view.findViewById(R.id.eula_tv2);
        // The second terms text goes through AppUtils.setHtmlText, so it can carry markup such as
        // links. The first text is set as plain text.
        AppUtils.setHtmlText(this, eulaTV2, tv2);
        eulaTV1.setText(tv1);
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warm_prompt)
                .setCancelable(false)//设置点击屏幕和按回退键是否可以退出 ,点击之外的屏幕也不会响应
                .setView(view)
                .setPositiveButton(R.string.agree, null)//设置确定按钮，确定是无动作的
                .setNegativeButton(R.string.cancle_and_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();//进行退出
                    }
                })//设置退出按钮，退出是直接退出应用
                .create();
        mAlertDialog.show();
        // Buttons exist only once the dialog is shown, so the styling and the listener below come
        // after show().
        mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_detail));
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view1 -> {
            // Agreeing clears the note flag. On later launches onCreate then skips this dialog and
            // goes straight to checkPermission.
            CommonConfig.getInstance().disableNotePermission();
            mAlertDialog.dismiss();//当点击同意的时候隐藏窗体
            checkPermission();
        });
    }

    /**
     * Counts a navigation bar as present only when the device has neither a permanent menu key nor
     * a hardware back key. The non-short-circuit & evaluates both checks.
     */
    public boolean checkDeviceHasNavigationBar(Context context) {
        //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
        return !ViewConfiguration.get(context).hasPermanentMenuKey() & !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Returns 0 when hardware keys are present or the framework has no navigation_bar_height
     * dimen. Otherwise it returns that dimen in pixels.
     */
    public int getNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        Resources rs = context.getResources();
        if (checkDeviceHasNavigationBar(context)) {
            int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = rs.getDimensionPixelSize(id);
            }
        }
        return navigationBarHeight;
    }

    /**
     * Called only once permissions are granted, so no layout is set before then. The referrer
     * lookup starts first and runs asynchronously.
     */
    public void initView() {
        checkIsFirstOpen();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launcher);
        setStatusBarColor(getResources().getColor(R.color.color_e8f0f6));
        findViewById(R.id.launcher_close_iv).setOnClickListener(this);
        int bottomHeight = getNavigationBarHeight(this);
        ImageView iv = findViewById(R.id.launcher_img);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        // A negative bottom margin equal to the navigation bar height lets the image reach under
        // the bar.
        lp.bottomMargin = -bottomHeight;
        iv.setLayoutParams(lp);


        RelativeLayout clRoot = findViewById(R.id.launcher_layout);
        ConstraintLayout.LayoutParams clParam = (ConstraintLayout.LayoutParams) clRoot.getLayoutParams();
        float scale = getResources().getDisplayMetrics().density;
        // Converts 140 dp to pixels with rounding and subtracts the navigation bar. For example,
        // at density 2.75 with a 132 px bar: 140 × 2.75 + 0.5 = 385.5, which truncates to 385, and
        // 385 - 132 = 253 px.
        clParam.height = (int) (140 * scale + 0.5f) - bottomHeight;
        clRoot.setLayoutParams(clParam);
        // The same flag is passed to enter as isAppOpen, so non-VIP launches use the zero-delay
        // app-open path and VIP launches use the native ad timing.
        boolean isOpenAppOpenAd = !AppConfig.getInstance().isVip();
        if (isOpenAppOpenAd) {
            AdmobAppOpenAdManager appOpenAdManager = ((AdApplication) getApplication()).getAppOpenAdManager();
            if (appOpenAdManager != null) {
                appOpenAdManager.setOnAdLoadListener(mOnAdLoadListener);
            }
        } else {
            FrameLayout adLayout = findViewById(R.id.ad_layout);
            LauncherNativeAdManager.getInstance().setNeedInstallListener(true);
            LauncherNativeAdManager.getInstance().setAdContainer(adLayout, mNativeInstallListener);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // For a share intent carrying a stream, the URI and its resolved path are only logged.
        // Resolution errors are caught and logged.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && bundle.containsKey(Intent.EXTRA_STREAM)) {
            try {
                Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
                String path = UriUtils.getRealPathFromUri(this, uri);
                AppLogger.error("ACTION_SEND, uri2: " + uri.toString());
                AppLogger.error("ACTION_SEND, path: " + path);
            } catch (Exception e) {
                AppLogger.error("ACTION_SEND, e: " + e);
            }
        }

        // Runs SafetyChecker on an io thread and handles the result on the main thread, because
        // onNext changes views.
        Observable.<Boolean>create(emitter -> {
            emitter.onNext(SafetyChecker.isEnvironmentSafe());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean isSafe) {
                        if (isSafe) {
                            enter(true, isOpenAppOpenAd);
                        } else {
                            // An unsafe result hides both splash layouts and shows the error
                            // layout instead. mRun is never scheduled, so the launcher stays until
                            // the title bar is tapped.
                            findViewById(R.id.ad_launch_layout).setVisibility(View.GONE);
                            findViewById(R.id.launch_layout).setVisibility(View.GONE);
                            findViewById(R.id.launch_oops_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.title_bar).setOnClickListener(v -> restartLauncher(v));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error in the check is handled like a safe result, so startup
                        // continues.
                        enter(true, isOpenAppOpenAd);
                        AppLogger.error("LauncherActivity == " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }

                    // Starts a new launcher and finishes this one, which reruns the whole startup,
                    // including the safety check.
                    private void restartLauncher(View v) {
                        startActivity(new Intent(LauncherActivity.this, LauncherActivity.class));
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.launcher_close_iv) {
            // Disables the button so repeated taps cannot call enter again. needDelay is false, so
            // navigation is scheduled with zero delay.
            v.setEnabled(false);
            enter(false, !AppConfig.getInstance().isVip());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification channels exist only on API 26 and above. Creating a channel whose id
        // already exists does not replace it, so running this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                /** 来电电话通知的渠道id */
                String callChannelId = "IN_CALL_SERVICE_CHANNEL_ID";
                String callChannelName = "incoming_call";
                NotificationChannel callChannel = new NotificationChannel(callChannelId, callChannelName, NotificationManager.IMPORTANCE_HIGH);
                callChannel.enableLights(true);
                callChannel.enableVibration(true);
                notificationManager.createNotificationChannel(callChannel);
                // 接听中通话通知的渠道id
                String callingChannelId = "notification_call";
                String callingChannelName = "in_call";
                NotificationChannel callingChannel = new NotificationChannel(callingChannelId, callingChannelName, NotificationManager.IMPORTANCE_HIGH);
                callingChannel.enableLights(true);
                callingChannel.enableVibration(true);
                notificationManager.createNotificationChannel(callingChannel);
                String chatChannelId = "message_id";
                String chatChannelName = "chat_message";
                NotificationChannel chatChannel = new NotificationChannel(chatChannelId, chatChannelName, NotificationManager.IMPORTANCE_HIGH);
                chatChannel.enableLights(true);
                chatChannel.enableVibration(true);
                // Only the chat channel gets a custom pattern, EaseNotifier.VIBRATION_PATTERN. The
                // two call channels keep the default vibration.
                chatChannel.setVibrationPattern(EaseNotifier.VIBRATION_PATTERN);
                notificationManager.createNotificationChannel(chatChannel);
            }
        }
        Log.d("tt", "LauncherActivity, onCreate");
        // A stored note flag means the terms have not been accepted yet, so the terms dialog comes
        // before the permission request.
        if (XXPermissions.isGranted(LauncherActivity.this, PermissionRequest.BASIC_PERMISSIONS)) {
            initView();
        } else {
            if (CommonConfig.getInstance().getNotePermission()) {
                Log.d("tt", "LauncherActivity, not hasPermissions");
                showWarnAlertDialog();
            } else {
                checkPermission();
            }
        }
    }

    /**
     * Removes a pending mRun so a destroyed launcher cannot start the next screen, and releases
     * the native ad container and the app-open listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs how long the native ad has been loading when the launcher is destroyed.
        Log.d("tt", "LauncherActivity: onDestroy duration " + (System.currentTimeMillis() - LauncherNativeAdManager.getInstance().getLoadStartTime()));
        if (null != mDelayedHandle) {
            mDelayedHandle.removeCallbacks(mRun);
        }
        mOnAdLoadListener = null;
        mNativeInstallListener = null;
        LauncherNativeAdManager.getInstance().clearContainer();
        AdmobAppOpenAdManager appOpenAdManager = ((AdApplication) getApplication()).getAppOpenAdManager();
        if (appOpenAdManager != null) {
            appOpenAdManager.setOnAdLoadListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag before checking, so a later resume without a new denial does not request
        // permissions again.
        if (needCheck) {
            needCheck = false;
            checkPermission();
        }
    }
}
