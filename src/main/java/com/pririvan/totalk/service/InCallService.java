/*
 * Runs as a started, unbound foreground service whose notification is chosen by the integer "type"
 * extra in the start intent: an incoming call, a missed call, a new chat message, or an ongoing
 * serverless session. onCreate creates the high-importance call channel and the chat message
 * channel, while the serverless channel is made on first use. Each start path registers this
 * instance with the CallManager singleton under its role, builds the matching notification and
 * calls startForeground with that role's id. The incoming-call builder is kept in a field so
 * updateNotification can repost it with new text, and call details come from the InCallVM held by
 * App's view model provider.
 */
package com.pririvan.totalk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.pririvan.totalk.App;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.receiver.NotificationBroadcastReceiver;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.InCallVO;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.Locale;

/**
 * 代表应用在程序在前台运行
 */
public class InCallService extends Service {

    /**
     * Channel for the serverless-session notification; unlike the call channel it is not created
     * in onCreate but lazily in startCallServiceForeground, with default importance.
     */
    public static final String SERVERLESS_CHANNEL_ID = "Serverless_Communication_CHANNEL_ID";
    public static final String IN_CALL_SERVICE_CHANNEL_ID = "IN_CALL_SERVICE_CHANNEL_ID";
    public static final String SERVERLESS_CHANNEL_NAME = "serverless_communication";
    /**
     * Ids 1990 to 1994 keep each role's notification separate; updateNotification reposts only
     * under 1990, and onDestroy cancels only 1994.
     */
    public static final int CALL_SERVICE_NOTIFICATION_ID = 1994;

    /**
     * Passed to every Notification.Builder constructor in this class but always replaced by
     * setChannelId; it is also the display name given to the IN_CALL_SERVICE_CHANNEL_ID channel.
     */
    public static final String INCOMING_CALL_CHANNEL = "incoming_call";
    public static final int INCOMING_CALL_NOTIFICATION_ID = 1990;
    public static final int PRE_CALL_NOTIFICATION_ID = 1991;
    public static final int MISSED_CALL_NOTIFICATION_ID = 1992;
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 1993;

    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
    /**
     * Taken from App's shared view model provider when the service object is constructed, so it is
     * the same InCallVM instance that provider hands to its other callers.
     */
    InCallVM callViewModel = App.instance().getAppViewModelProvider().
            get(InCallVM.class);

    /**
     * Notification for the serverless session; tapping it opens the app's launcher activity.
     * setChannelId overrides the constructor's channel, so it posts to SERVERLESS_CHANNEL_ID,
     * which startCallServiceForeground creates before calling this.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildServiceNotification() {
        Context context = App.instance();
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.instance(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                        .setChannelId(SERVERLESS_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_launcher1)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.ip_call))
                        .setContentText(getString(R.string.service_description))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .build();
        return notification;
    }

    /**
     * Static so callers need no service reference; ending the call is left entirely to the
     * CallManager singleton.
     */
    public static void resetCallState() {
        CallManager.getInstance().endCall();
    }

    // 对按钮文本进行颜色设置
    private Spannable createColoredText(@StringRes int textRes,
                                        @ColorRes int colorRes) {
        // Wraps the resource text in a SpannableString so one ForegroundColorSpan can cover it
        // from index 0 to its full length; used to tint the dismiss and accept action labels.
        Spannable text = new SpannableString(getText(textRes));
        int color = getResources().getColor(colorRes);
        ForegroundColorSpan colorSpan =
                new ForegroundColorSpan(color);
        text.setSpan(colorSpan, 0, text.length(), 0);
        return text;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent createActionPendingIntent(Context context,
                                                    String action) {
        // The receiver is addressed explicitly and every action uses request code 0, so the action
        // strings are what keep these PendingIntents apart; FLAG_UPDATE_CURRENT reuses the
        // existing one for a repeated action.
        Intent intent =
                new Intent(action, null,
                        context,
                        NotificationBroadcastReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, flags);
        return pendingIntent;
    }

    /**
     * Builds the incoming-call notification with dismiss and accept actions that broadcast to
     * NotificationBroadcastReceiver, a full-screen intent that is also a broadcast, and a tap
     * intent that opens InCallActivity. The builder is stored in notificationBuilder for later
     * updates.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildIncomingCallNotification() {

        PendingIntent declinePendingIntent =
                createActionPendingIntent(this, "com.pririvan.totalk.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST");
        Notification.Action declineAction =
                new Notification.Action.Builder(
                        Icon.createWithResource(this,
                                R.drawable.quantum_ic_videocam_vd_white_24),
                        createColoredText(R.string.notification_action_dismiss,
                                R.color.notification_action_dismiss),
                        declinePendingIntent)
                        .build();

        PendingIntent acceptPendingIntent =
                createActionPendingIntent(this, "com.pririvan.totalk.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST");
        Notification.Action acceptAction =
                new Notification.Action.Builder(
                        Icon.createWithResource(this,
                                R.drawable.quantum_ic_videocam_vd_white_24),
                        createColoredText(R.string.notification_action_accept,
                                R.color.notification_action_accept),
                        acceptPendingIntent)
                        .build();

        // Defaults are the pre-call title and empty content. With call info the content becomes
        // the display name; ROOM_INCOMING switches to the call-incoming title and the conference
        // label, and STATE_INCOMING switches only the title. Example: a one-to-one call in
        // STATE_INCOMING shows the call-incoming title over the caller's display name.
        String title = getString(R.string.pre_call_incoming);
        String content = "";
        InCallVO callInfo = callViewModel.getCallInfo().getValue();
        if(callInfo !=null) {
            content = callInfo.getDisPlayName();
            if(callInfo.getCallState() == CallState.ROOM_INCOMING) {
                title = getString(R.string.call_incoming);
                content = getString(R.string.conference);
            }else if(callInfo.getCallState() == InCallActivity.STATE_INCOMING) {
                title = getString(R.string.call_incoming);
            }
        }

        // The full-screen intent goes to NotificationBroadcastReceiver with its own action rather
        // than opening an activity directly.
        PendingIntent fullScreenPendingIntent =
                createActionPendingIntent(this, "com.pririvan.totalk.incall.ACTION_FULL_SCREEN");
        // 点击通知打开通话界面
        Intent intent = new Intent(App.instance(), InCallActivity.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this activity with request code
        // 0, so each built notification gets a fresh one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.instance(), 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Kept in the field, not a local, because updateNotification rebuilds from it; PRIVATE
        // visibility hides the title and text on a secure lock screen.
        notificationBuilder =
                new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                        .setChannelId(IN_CALL_SERVICE_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setSmallIcon(R.drawable.vector_call_in)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setFullScreenIntent(fullScreenPendingIntent, true)
                        .addAction(declineAction)
                        .addAction(acceptAction);

        return notificationBuilder.build();
    }

    /**
     * Picks the message notification by screen state: when the screen is interactive it also
     * starts a chat login for the lower-cased account id and posts a plain notification; when it
     * is not, it adds a full-screen broadcast intent. Both auto-cancel on tap and open the
     * launcher activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildNewMessageNotification() {

        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isInteractive();
        AppLog.debug("screen isInteractive: " + screenOn);
        Context context = App.instance();
        PackageManager pkgManager = context.getPackageManager();

        Intent intent = pkgManager.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.instance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification;
        if(screenOn) {
            LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
            // Locale.ROOT keeps lower-casing independent of the device language, so an id such as
            // "ABC" becomes "abc" everywhere.
            loginVM.loginEm(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));

            notification = new Notification.Builder(
                    getApplicationContext(), INCOMING_CALL_CHANNEL)
                    .setChannelId(IN_CALL_SERVICE_CHANNEL_ID)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_launcher1)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(appName)
                    .setContentText(getString(R.string.new_msg_coming))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();
                            } else {


            // 灭屏时使用全屏意图
            PendingIntent fullScreenPendingIntent =
                    createActionPendingIntent(this, "com.pririvan.totalk.msg.ACTION_FULL_SCREEN");
                                notification =
            new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                    .setChannelId(IN_CALL_SERVICE_CHANNEL_ID)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_launcher1)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(appName)
                    .setContentText(getString(R.string.new_msg_coming))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();
        }



        return notification;
    }

    /**
     * Plain missed-call notification with no actions; tapping it opens the launcher activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildMissedCallNotification() {
        Context context = App.instance();
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.instance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                        .setChannelId(IN_CALL_SERVICE_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_launcher1)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.miss_call_title))
                        .setContentText(getString(R.string.miss_call_content))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .build();
        return notification;
    }

    /**
     * Fetched fresh on each call; only updateNotification uses it, while the other paths use the
     * notificationManager field set in onCreate.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildPreCallNotification() {
        Context context = App.instance();
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.instance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                        .setChannelId(IN_CALL_SERVICE_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_launcher1)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.pre_call_incoming))
                        .setContentText(getString(R.string.pre_call_incoming_content))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .build();
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startIncomingCallForeground() {
        // buildIncomingCallNotification reads this call info, so without it the service neither
        // registers with CallManager nor enters the foreground.
        if(callViewModel.getCallInfo().getValue() == null) {
            AppLog.error("InCallService, CallInfo is null");
            return;
        }
        // Registered before startForeground so CallManager holds this instance as its foreground
        // service once the notification is posted.
        CallManager.getInstance().setForegroundService(this);
        Notification notification = buildIncomingCallNotification();
        startForeground(INCOMING_CALL_NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMissedCallForeground() {
        CallManager.getInstance().setMissedCallService(this);
        Notification notification = buildMissedCallNotification();
        startForeground(MISSED_CALL_NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startNewMessageForeground() {
        CallManager.getInstance().setMsgService(this);
        Notification notification = buildNewMessageNotification();
        startForeground(NEW_MESSAGE_NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startCallServiceForeground() {
        AppLog.debug("notificationChannel: " + notificationManager.getNotificationChannel(SERVERLESS_CHANNEL_ID));

        // Created only when absent; it uses default importance with lights and the EaseNotifier
        // vibration pattern, unlike the high-importance call channel.
        if (notificationManager.getNotificationChannel(SERVERLESS_CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(SERVERLESS_CHANNEL_ID,
                            SERVERLESS_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
            notificationChannel.enableLights(true);
            notificationChannel.setVibrationPattern(EaseNotifier.VIBRATION_PATTERN);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Registers as the serverless service before posting under id 1994, the one id onDestroy
        // cancels.
        CallManager.getInstance().setServerlessService(this);
        Notification notification = buildServiceNotification();
        startForeground(CALL_SERVICE_NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startPreCallForeground() {
        CallManager.getInstance().setPreCallService(this);
        Notification notification = buildPreCallNotification();
        startForeground(PRE_CALL_NOTIFICATION_ID, notification);
    }

    /**
     * Static so callers need no service reference; stopping is delegated to CallManager's
     * stopForegroundService.
     */
    public static void stopCallSession() {
        CallManager.getInstance().stopForegroundService();
    }

    /**
     * Works only after buildIncomingCallNotification has set the builder; before that, or after
     * onDestroy clears it, the call does nothing. Posting under INCOMING_CALL_NOTIFICATION_ID
     * replaces the current incoming-call notification in place, keeping its actions and intents.
     */
    public void updateNotification(String title, String text) {
        if(notificationBuilder == null) return;
        Notification notification = notificationBuilder
                .setContentTitle(title)
                .setContentText(text).build();
        getNotificationManager().notify(INCOMING_CALL_NOTIFICATION_ID, notification);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.debug("InCallService: onCreate");
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, so older devices skip this setup; a null manager skips
        // it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                return;
            }

            // Checked first so the channel is created once; it is high importance, with lights and
            // vibration but no custom pattern.
            if( notificationManager.getNotificationChannel(IN_CALL_SERVICE_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(IN_CALL_SERVICE_CHANNEL_ID,
                                INCOMING_CALL_CHANNEL,
                                NotificationManager.IMPORTANCE_HIGH
                        );
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Chat message channel, high importance with the EaseNotifier vibration pattern,
            // created once alongside the call channel.
            if (notificationManager.getNotificationChannel("message_id") == null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel("message_id",
                                "chat_message",
                                NotificationManager.IMPORTANCE_HIGH
                        );
                notificationChannel.enableLights(true);
                notificationChannel.setVibrationPattern(EaseNotifier.VIBRATION_PATTERN);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Only the serverless notification id is cancelled here; nulling the builder afterwards
        // turns later updateNotification calls into no-ops.
        if(notificationManager != null) {
            notificationManager.cancel(CALL_SERVICE_NOTIFICATION_ID);
        }
        super.onDestroy();
        notificationBuilder = null;
        AppLog.debug("InCallService: onDestroy: ");
    }

    public int lastCallState;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLog.debug("InCallService: onStartCommand");
        // A missing "type" defaults to 0, the incoming-call path; values without a case, such as
        // 1, start nothing. Example: type 2 wakes the screen first, then posts the missed-call
        // notification under id 1992.
        int type = intent.getIntExtra("type", 0);

        switch (type) {
            case 3: // new Message
            {
                startNewMessageForeground();
                // For messages the wake lock follows the notification, whereas the missed-call
                // case acquires it first.
                acquireWakeLock(App.instance());
            }
            break;
            case 0:
            {
                startIncomingCallForeground();
                // After the incoming-call notification is up, an RTC engine is created and
                // prepared as callee for this account id.
                CallManager.getInstance().createRtcEngine(App.instance()).
                        calleePrepare(AppConfig.getInstance().getAccountId());
            }
            break;
            case 2:
            {
                acquireWakeLock(App.instance());
                startMissedCallForeground();
            }
            break;
            case 4: // serverless 前台服务
            {
                startCallServiceForeground();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so no restart with a null intent reaches this method.
        return START_NOT_STICKY;
    }


    /**
     * Uses a screen-dim lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on; the
     * 10-minute timeout caps the hold, the lock is released right after, and any exception is only
     * printed.
     */
    public void acquireWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "totalk:wakelock");
            wl.acquire(10*60*1000L /*10 minutes*/);
            wl.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
