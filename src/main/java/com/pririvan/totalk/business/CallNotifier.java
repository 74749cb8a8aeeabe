/*
 * Shows and cancels one silent, ongoing call notification under a fixed id, so each new show
 * replaces the last one. The constructor prepares a tap action that opens InCallActivity, and
 * showMainCallNotification swaps in one that opens MainActivity before showing.
 * showCallNotification builds the notification and, on API 26 and later, registers the channel
 * before posting. A static flag shared by all instances makes only the first instance in the
 * process clear a leftover notification.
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
import com.pririvan.totalk.util.AppLog;

public class CallNotifier {
    private static final String CHANNEL_ID = "notification_call";
    private static final String CHANNEL_NAME = "Call";
    private static final int NOTIFICATION_ID = 100081;
    /**
     * Static, so the cleanup of a notification left over from before runs once per process, not
     * once per instance.
     */
    private static boolean channelCreated = false;

    private final Context context;
    private final NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent pendingIntent;

    public CallNotifier(Context ctx) {
        context = ctx;
        notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
        // activity, and FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, InCallActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        if (!channelCreated) {
            cancelNotification();
            channelCreated = true;
        }
    }

    private Notification buildNotification(String title, String message, int iconId, PendingIntent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(null)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_CALL);
        }

        Notification n = builder.build();
        // Together with setAutoCancel(false), the ongoing flag keeps the notification in place
        // when the user taps or swipes it. Only cancelNotification() removes it.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    public final void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showCallNotification(String title, String message) {
        notification = buildNotification(title, message, R.drawable.vector_phone_in_talk, pendingIntent);

        // On API 26 and later the channel must exist before notify. Creating it again with the
        // same id is harmless, so it is done on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.info("showCallNotification sdk >= 26, build notification channel.");
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void showMainCallNotification(String title, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        // This overwrites the shared field, so later calls to showCallNotification also open
        // MainActivity until a new CallNotifier is built.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        if (!channelCreated) {
            cancelNotification();
            channelCreated = true;
        }

        showCallNotification(title, message);
    }
}
