/*
 * Bound service that shows and removes an ongoing call notification on request. A client binds,
 * gets CallBinder from onBind, calls showCallNotification to enter the foreground with a
 * notification that reopens the call screen, and later cancelNotification to leave the foreground
 * and stop. onCreate creates the high-importance channel that notification posts to; starting the
 * service with an intent only logs.
 */
package com.pririvan.totalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLog;

public class NotificationCallService extends Service {
    public static final int CALL_NOTIFICATION_ID = 100081;
    public static final String NOTIFICATION_CALL_CHANNEL_ID = "notification_call";
    public static final String IN_CALL_CHANNEL = "in_call";

    /**
     * The constructor's IN_CALL_CHANNEL id is replaced by setChannelId, so the notification posts
     * to NOTIFICATION_CALL_CHANNEL_ID, the channel onCreate creates.
     */
    private Notification buildCallNotification(String title, String content,
                                               PendingIntent pendingIntent) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), IN_CALL_CHANNEL);
        builder.setChannelId(NOTIFICATION_CALL_CHANNEL_ID);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE)
                .setSmallIcon(R.drawable.vector_phone_in_talk)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    public class CallBinder extends Binder{
        public void showCallNotification(String title, String content) {
            InCallVM inCallVM = App.instance().
                    getAppViewModelProvider().get(InCallVM.class);
            Intent intent = null;
            // The two conditions are exact complements, so intent is always set: no call info or a
            // non-chat-room call opens InCallActivity, and a chat-room call opens
            // ChatRoomInCallActivity.
            if(inCallVM.getCallInfo().getValue() == null
                    || !inCallVM.getCallInfo().getValue().isChatRoom()) {
                intent = new Intent(getApplicationContext(), InCallActivity.class);
            }else if(inCallVM.getCallInfo().getValue() != null
                && inCallVM.getCallInfo().getValue().isChatRoom()) {
                intent = new Intent(getApplicationContext(), ChatRoomInCallActivity.class);
            }
            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0,
            // so each call gets a fresh one.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 开启前台服务

            AppLog.debug("NotificationCallService, showCallNotification");
            // Repeated calls reuse CALL_NOTIFICATION_ID, so the notification is replaced rather
            // than duplicated.
            startForeground(CALL_NOTIFICATION_ID, buildCallNotification(title, content, pendingIntent));
        }

        public void cancelNotification() {
            AppLog.debug("NotificationCallService, cancel");
            // Passing true removes the notification along with the foreground state; stopSelf then
            // lets the service end once no client is bound.
            stopForeground(true);
            stopSelf();
        }
    }

    public CallBinder binder = new CallBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the single CallBinder field, so every bound client shares one binder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("NotificationCallService: onCreate");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return;
            // Run on each onCreate; for an existing id the call does not reset the user's channel
            // settings.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CALL_CHANNEL_ID,
                    IN_CALL_CHANNEL,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("NotificationCallService: onDestroy");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("InCallService: onStartCommand");

        // Nothing happens on start; all work goes through the binder.
        return Service.START_NOT_STICKY;
    }

}
