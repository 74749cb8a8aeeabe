/*
 * Application entry point that installs a process-wide crash handler, starts the chat SDK setup,
 * registers activity lifecycle tracking and, on Android P only, suppresses the hidden-API warning.
 * onCreate sets the static instance first, which getInstance and the three static broadcast
 * helpers depend on. Those helpers post logout, call-start and missed-call intents through
 * LocalBroadcastManager, so only receivers in this process get them. The static block sets
 * pull-to-refresh defaults before any layout exists.
 */
package com.pririvan.totalk.chat;

import lifecycle.AppLifecycleCallbacks;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.hyphenate.util.EMLog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class DemoApplication extends Application implements Thread.UncaughtExceptionHandler {
    public static final String LOGOUT_ACTION = "com.pririvan.totalk.logout";
    public static final String START_CALL_ACTION = "com.pririvan.totalk.start_call";
    public static final String MISS_CALL_ACTION = "com.pririvan.totalk.miss_call";
    private static DemoApplication instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Public field so other code can reach the same callbacks object that onCreate registers.
     */
    public AppLifecycleCallbacks mLifecycleCallbacks = new AppLifecycleCallbacks();

    static {
        //设置全局的Header构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            // Runs in the class's static initializer, so every SmartRefreshLayout created
            // afterwards gets this header unless it sets its own; the footer below uses the same
            // Translate style.
            return new ClassicsHeader(context).setSpinnerStyle(SpinnerStyle.Translate);//指定为平移
        });
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new ClassicsFooter(context).setSpinnerStyle(SpinnerStyle.Translate);
            }
        });
        //5.0以下开启VectorDrawable兼容模式
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * Android P 上通过反射关闭隐藏API警告弹窗
     */
    private void closeAndroidPDialog() {
        // Only API 28 is touched. The two try blocks are separate, so a failure in the first
        // lookup is printed and the second still runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            try {
                Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
                // The constructor is only looked up and made accessible, not invoked.
                declaredConstructor.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                // currentActivityThread is static, so invoke takes null as the receiver and
                // returns the process's ActivityThread.
                Object activityThread = declaredMethod.invoke(null);
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                // Marks the warning as already shown on that ActivityThread, which is how this
                // method keeps the dialog from appearing.
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        EMLog.e("demoApp", e.getMessage());
        // Only main-thread crashes are passed to the previous handler; crashes on other threads
        // are just logged, and that thread still ends. The != this check keeps the handler from
        // calling itself if it was installed twice.
        if (t == Looper.getMainLooper().getThread() && mDefaultHandler != null && mDefaultHandler != this) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    public AppLifecycleCallbacks getLifecycleCallbacks() {
        return mLifecycleCallbacks;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance and the broadcast helpers work from this point on.
        instance = this;
        // Installed before initHx so an exception thrown during SDK setup already goes through
        // uncaughtException.
        initThrowableHandler();
        initHx();
        registerActivityLifecycleCallbacks();
        closeAndroidPDialog();
    }


    public static DemoApplication getInstance() {
        return instance;
    }

    /**
     * 异常监测
     */
    private void initThrowableHandler() {
        // Saves the previous default handler before replacing it, so uncaughtException can still
        // forward to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 初始化
     */
    private void initHx() {
        AppUserManager.init(this);
        EMLog.i("DemoApplication", "application initHx");
        ChatManager.getInstance().init(this);
    }


    private void registerActivityLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    public static void sendLogoutBroadcast() {
        Intent intent = new Intent(LOGOUT_ACTION);
        // Uses the static instance as the context, so these helpers must only be called after
        // onCreate has run.
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    public static void sendStartCallBroadcast(String other_side_name, int callType) {
        Intent intent = new Intent(START_CALL_ACTION);
        // Receivers read the peer name under "number" and the call type under "type";
        // sendMissCallBroadcast uses the same keys.
        intent.putExtra("number", other_side_name);
        intent.putExtra("type", callType);
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    public static void sendMissCallBroadcast(String other_side_name, int callType) {
        Intent intent = new Intent(MISS_CALL_ACTION);
        intent.putExtra("number", other_side_name);
        intent.putExtra("type", callType);
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

}
