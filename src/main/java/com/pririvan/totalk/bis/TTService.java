/*
 * Keeps a started Android service that shows call notifications and moves itself into the
 * foreground while one is shown. A static field points at the live instance so other code can
 * reach it through getInstance after onCreate has run. showCallNotification updates the notifier
 * and then enters the foreground state. cancelCallNotification leaves that state before cancelling
 * the notifier, and a flag ensures startForeground runs once per shown-and-cancelled cycle.
 */
package com.pririvan.totalk.bis;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pririvan.totalk.business.CallNotification;
import com.pririvan.totalk.util.Logger;

public class TTService extends Service {

    /**
     * True after startForeground succeeded and until stopForegroundNotification or a failed start
     * resets it.
     */
    private boolean foregroundStarted = false;

    private CallNotification notifier; //通知提示

    /**
     * Set in onCreate and cleared in onDestroy, so isRunning reflects whether a created service
     * exists.
     */
    private static TTService instance;

    public static void start(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, TTService.class);
        context.startService(intent);
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static TTService getInstance() {
        // Throws rather than returning null, so callers should check isRunning first.
        if (!isRunning()) throw new RuntimeException("TTService not instantiated yet");
        return instance;
    }

    //启动前台服务，并显示通知
    private void startForegroundNotification() {
        try {
            Logger.debug("TTService startServiceForeground");
            // Calls startForeground only once until stopForegroundNotification resets the flag.
            // Later calls just rely on notifier.showCallNotification.
            if (!foregroundStarted) {
                // Uses the notification built by the notifier, so notifier must already exist; it
                // is created in onCreate.
                startForeground(100081, notifier.getNotification());
                foregroundStarted = true;
            }
        } catch (Exception e) {
            Logger.warn("TTService startServiceForeground error", e);
            // Resetting the flag lets the next showCallNotification attempt startForeground again.
            foregroundStarted = false;
        }
    }

    //停止前台服务
    private void stopForegroundNotification() {
        try {
            Logger.debug("TTService stopServiceForeground");
            stopForeground(true);
        } catch (Exception e) {
            Logger.warn("TTService stopServiceForeground error", e);
        }
        // Reset even when stopForeground threw, so the following show always retries
        // startForeground.
        foregroundStarted = false;
    }

    //显示消息
    public final void showCallNotification(String title, String message) {
        Logger.debug("TTService showCallNotification, name:" + title +
                ", message:" + message);
        // notifier is assigned in onCreate; before that the call does nothing, not even the
        // foreground start.
        if (notifier != null) {
            notifier.showCallNotification(title, message);
            //前台服务运行
            startForegroundNotification();
        }
    }

    //取消消息提示
    public final void cancelCallNotification() {
        Logger.debug("TTService cancelCallNotification");
        //停前台服务
        stopForegroundNotification();
        if (notifier != null) {
            notifier.cancelCallNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notifier = new CallNotification(this);
        Logger.debug("====== TTService onCreate");
    }

    @Override
    public void onDestroy() {
        if (notifier != null) {
            notifier.cancelCallNotification();
        }
        // Clears the static reference only if it still points at this object, so a newer instance
        // is not wiped out.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
        Logger.debug("====== TTService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("====== TTService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
