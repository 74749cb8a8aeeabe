/*
 * Posts one chat notification: its title is the app's label, its text is the given content, and a
 * tap starts the app's launch activity. The constructor keeps the application context and the
 * notification manager. Every notify call uses the same id, so a new notification replaces the one
 * still showing instead of adding another. The notification dismisses itself when tapped.
 */
package com.hyphenate.easeui.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Shows the new-message notification on the chat channel ("message_id", made by the launcher),
 * opening the app when tapped.
 */
public class EaseNotifier {

    /** The chat channel's vibration. */
    public static final long[] VIBRATION_PATTERN = new long[]{0, 180, 80, 120};

    private static final String CHANNEL_ID = "message_id";
    /**
     * Used both as the notification id and as the PendingIntent request code, which is why each
     * notify replaces the last one.
     */
    private static final int NOTIFY_ID = 341;

    private final Context context;
    private final NotificationManager notificationManager;

    public EaseNotifier(Context context) {
        // Keeps the application context, so the notifier never holds on to an Activity passed in.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String content) {
        // Without a notification service, nothing is shown.
        if (notificationManager == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, the content intent is null and a tap only dismisses
        // the notification. FLAG_UPDATE_CURRENT puts the new launch intent into an existing
        // PendingIntent with the same request code.
        PendingIntent pendingIntent = launch == null ? null
                : PendingIntent.getActivity(context, NOTIFY_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content)
                .setAutoCancel(true)
                .setVibrate(VIBRATION_PATTERN)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }
}
