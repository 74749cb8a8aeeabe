/*
 * Posts and removes one ongoing, silent notification for the call screen under one fixed id, so
 * each show replaces the one before it. The constructor points the tap action at the in-call
 * screen, and showMainNotification points it at the main screen before showing. On Android O and
 * later, each show registers a channel with no sound, vibration, lights or badge before notify. A
 * static flag shared by all instances makes only the first instance in the process clear a
 * leftover notification with the same id. The most recently built notification is kept for
 * getNotification.
 */
package com.pririvan.totalk.business;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.Logger;

public class CallNotification {

    /**
     * Process-wide and never reset, so the one-time clearing runs at most once per process, not
     * once per instance.
     */
    private static boolean channelCreated = false;

    private static final String CHANNEL_ID = "notification_call";
    private static final String CHANNEL_NAME = "Call";
    /**
     * The cancel and notify calls both use this id, so at most one such notification is shown at a
     * time.
     */
    private static final int NOTIFICATION_ID = 100081;

    private final NotificationManager notificationManager;
    private final Context context;
	/**
	 * Stays null until a show method has run.
	 */
	private android.app.Notification notification;
    /**
     * After showMainNotification replaces this, later showCallNotification calls on the same
     * instance also open the main screen.
     */
    private PendingIntent pendingIntent;

    public CallNotification(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this.context, InCallActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches request code 0 and
        // this intent, then creates a fresh one.
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (!channelCreated) {
            cancelCallNotification();
            channelCreated = true;
        }
    }

    public final void cancelCallNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showCallNotification(String title, String text) {
        notification = buildNotification(title, text, R.drawable.vector_phone_in_talk, pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.info("showCallNotification sdk >= 26, build notification channel.");
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            // 注册通道，注册后除非卸载再安装否则不改变
            notificationManager.createNotificationChannel(channel);
        }
        // Notifying with the same id updates the notification already shown instead of adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void showMainNotification(String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (!channelCreated) {
            cancelCallNotification();
            channelCreated = true;
        }
        showCallNotification(title, text);
    }

	/**
	 * Returns null before the first show, and otherwise the last one built.
	 */
	public android.app.Notification getNotification() {
		return notification;
	}

	// ======================== 私有方法 =================================

	private Notification buildNotification(String title, String text, int resIcon,
                                          PendingIntent intent) {
		// On O and later, the channel's settings (silent, no vibration) decide behaviour. The
		// priority and sound set below only matter on older versions.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
		builder.setSmallIcon(resIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(false)
                .setSound(null)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT);
        // Visibility and the call category are applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_CALL);
        }
        Notification notification = builder.build();
		// The ongoing flag is added after build, so the user cannot swipe the notification away.
		// With auto-cancel off, tapping does not remove it either, so only cancelCallNotification
		// removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
}
