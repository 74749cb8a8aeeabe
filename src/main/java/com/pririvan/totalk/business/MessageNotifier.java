/*
 * Builds and posts high-priority notifications for messages, missed calls, system messages and an
 * ad reward, all on one shared channel. Each kind has its own fixed notification id, so a new
 * notification of a kind replaces the one still shown, and cancelAllNotifications clears all four.
 * Every tap intent carries EXTRA_FLAG_MSG, which the opened activity reads once through
 * consumeFlagMsg. When the app is in the background, MainActivity is placed beneath the target
 * screen so that Back stays inside the app. All posting goes through sendNotification, which
 * registers the channel before each notify call.
 */
package com.pririvan.totalk.business;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.message.ComposeActivity;
import com.pririvan.totalk.ui.message.MissedCallActivity;
import com.pririvan.totalk.ui.message.SystemMsgActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MessageNotifier {
    /**
     * One channel id is shared by all four kinds of notification, so the user's settings for that
     * channel apply to all of them.
     */
    private static final String MESSAGE_CHANNEL_ID = "notification_message";
    private static final String MESSAGE_CHANNEL_NAME = "Message";
    /**
     * Each kind posts under its own fixed id, so a second notification of the same kind replaces
     * the first instead of stacking beside it.
     */
    private static final int NOTIFY_ID_AD_REWARD = 100085;
    private static final int NOTIFY_ID_MESSAGE = 100082;
    private static final int NOTIFY_ID_MISSED_CALL = 100083;
    private static final int NOTIFY_ID_SYSTEM_MSG = 100084;
    /**
     * Created once by getMessageChannel and then reconfigured and registered on every post.
     */
    private static NotificationChannel messageChannel;

    /**
     * Set to true on every tap intent built here; activities read it and reset it through
     * consumeFlagMsg.
     */
    private static final String EXTRA_FLAG_MSG = "key_flag_msg";

    /**
     * Cancels only the four fixed ids used in this class.
     */
    public static void cancelAllNotifications(Context context){
        cancelNotification(context,NOTIFY_ID_MESSAGE);
        cancelNotification(context,NOTIFY_ID_MISSED_CALL);
        cancelNotification(context,NOTIFY_ID_SYSTEM_MSG);
        cancelNotification(context, NOTIFY_ID_AD_REWARD);
    }

    private static void cancelNotification(Context context,int flag){
        // The manager is taken from App.instance() rather than from the context argument, so the
        // passed context plays no part here.
        NotificationManager notificationManager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if(null != notificationManager){
            notificationManager.cancel(flag);
        }else{
            AppLogger.error("cancelNotification error, NotificationManager is null.");
        }
    }

    public static void showAdRewardNotification(Context context){
        // Skipped only when the app is in the foreground with MainActivity or InCallActivity on
        // top; in the background, or with any other top activity, the notification is posted.
        if(App.isAppInForeground()){
            if(AppLifecycleManager.getInstance().getTopActivity() instanceof  MainActivity || AppLifecycleManager.getInstance().getTopActivity() instanceof  InCallActivity) return;
        }

        AppLogger.debug("sendRewardADNotification");
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a notification, outside any
        // existing task.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.putExtra(EXTRA_FLAG_MSG,true);
        // FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent so that the new extras take
        // effect. FLAG_IMMUTABLE meets the rule, from Android 12 on, that every PendingIntent
        // declares its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivities(context,0,new Intent[]{mainIntent},PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sendNotification(context,MESSAGE_CHANNEL_ID,NOTIFY_ID_AD_REWARD, R.drawable.vector_system, context.getString(R.string.ad_reward_title),context.getString(R.string.ad_reward_content),pendingIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel getMessageChannel() {
        if (messageChannel == null) {
            messageChannel = new NotificationChannel(MESSAGE_CHANNEL_ID, MESSAGE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
        return messageChannel;
    }

    /**
     * Returns the flag and then writes false back into the activity's intent, so only the first
     * read after a tap sees true. For example, two calls on the same intent give true and then
     * false. An intent without the extra gives false.
     */
    public static boolean consumeFlagMsg(Activity activity) {
        Intent intent = activity.getIntent();
        boolean flag = intent.getBooleanExtra(EXTRA_FLAG_MSG, false);
        intent.putExtra(EXTRA_FLAG_MSG, false);
        return flag;
    }

    public static void showSystemMsgNotification(Context context, String address, String contentText, int threadId, String subcontent){
        Intent subIntent = new Intent(context, SystemMsgActivity.class);
        subIntent.putExtra("address",address);
        subIntent.putExtra("id",threadId);
        subIntent.putExtra(EXTRA_FLAG_MSG,true);
        Intent[] intents = new Intent[]{subIntent};

        // In the foreground only the target screen is launched. Otherwise MainActivity is stacked
        // beneath it, so Back from SystemMsgActivity lands on the main screen instead of leaving
        // the app.
        if(!App.isAppInForeground()){
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            intents = new Intent[]{mainIntent,subIntent};
        }

        PendingIntent pendingIntent = PendingIntent.getActivities(context,0,intents,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // contentText becomes the notification title and subcontent becomes its body.
        sendNotification(context,MESSAGE_CHANNEL_ID,NOTIFY_ID_SYSTEM_MSG,R.drawable.vector_system,contentText,subcontent,pendingIntent);
    }

    public static void showMissedCallNotification(Context context, String contactNo, int threadId) {
        Intent subIntent = new Intent(context, MissedCallActivity.class);
        subIntent.putExtra("id",threadId);
        subIntent.putExtra(EXTRA_FLAG_MSG,true);
        Intent[] intents = new Intent[]{subIntent};

        // Same back-stack rule as the system-message path: MainActivity goes under
        // MissedCallActivity only when the app is in the background.
        if(!App.isAppInForeground()){
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            intents = new Intent[]{mainIntent,subIntent};
        }

        PendingIntent pendingIntent = PendingIntent.getActivities(context,0,intents,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.missed_call);
        // The number is looked up in the contacts store, and an empty or null name shows the
        // unknown string instead, so the number itself never appears. For example, a number with
        // no contact entry gives the missed-call title with the unknown text as its body.
        String contactName = ContactsDao.getInstance(context).getDisplayName(contactNo);
        String notifyContent = TextUtils.isEmpty(contactName) ? context.getString(R.string.unknown) : contactName;
        sendNotification(context,MESSAGE_CHANNEL_ID,NOTIFY_ID_MISSED_CALL,R.drawable.vector_notification_call_missed,title,notifyContent,pendingIntent);
    }

    public static void showMessageNotification(Context context, String address, String contentText, int threadId, String subcontent){
        Intent subIntent = new Intent(context, ComposeActivity.class);
        subIntent.putExtra("address",address);
        subIntent.putExtra("id",threadId);
        subIntent.putExtra(EXTRA_FLAG_MSG,true);
        Intent[] intents = new Intent[]{subIntent};

        // Same back-stack rule: MainActivity goes beneath ComposeActivity only when the app is in
        // the background. The compose screen receives the address and the thread id.
        if(!App.isAppInForeground()){
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            intents = new Intent[]{mainIntent,subIntent};
        }

        PendingIntent pendingIntent = PendingIntent.getActivities(context,0,intents,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sendNotification(context,MESSAGE_CHANNEL_ID,NOTIFY_ID_MESSAGE,R.drawable.vector_notification_message,contentText,subcontent,pendingIntent);
    }

    private static void sendNotification(Context context, String channelId, int id, int icon, String contentText, String subcontent,PendingIntent pendingIntent) {
        // The first text argument becomes the title, and subcontent becomes the body text.
        String contentTitle = contentText;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // AutoCancel removes the notification when it is tapped. The lights, priority and sound
        // set on the builder govern before Android O; from O on, the channel's settings apply
        // instead.
        builder.setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(subcontent)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                //设置呼吸灯闪烁
                .setLights(Color.GREEN, 1500, 1500)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                //设置默认铃声
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            // From Android O on, a notification posted to a channel that was never created is not
            // shown, so the channel is configured and registered before every notify call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = getMessageChannel();
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(false);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // On devices where this vendor check passes, the badge count is set on the built
            // notification before posting; this path always passes 0.
            if(AppUtils.isXiaomi()){
                setXiaomiBadgeCount(notification, 0);
            }

            notificationManager.notify(id, notification);
        } else {
            AppLogger.error("sendNotification error, NotificationManager is null.");
        }
    }

    /**
     * Uses reflection to read a field named extraNotification declared on the notification's
     * runtime class and call its setMessageCount(int). Where the field or method is absent, the
     * lookup throws; every exception is caught and logged, so the notification is still posted
     * without the badge change.
     */
    private static void setXiaomiBadgeCount(Notification notification, int count) {
        try {
            AppLogger.debug("set badge count for xiaomi is " + count);
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, count);
        } catch (Exception e) {
            AppLogger.error("setBadgeCountForXiaomi error:" + e);
        }
    }
}
