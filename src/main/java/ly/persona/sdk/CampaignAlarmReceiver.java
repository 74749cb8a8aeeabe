/*
 * Runs an hourly repeating alarm that pre-loads video campaigns. startAlarm schedules it once when
 * the campaign cache is enabled, and the timerStarted flag prevents rescheduling. Each broadcast
 * carrying CAMPAIGN_ALARM_ACTION loads any rewarded_video or video_interstitial placement whose
 * cache has no campaign. requestCount tracks handled broadcasts, and once it exceeds 5 the alarm
 * is cancelled instead. Start and stop build the same PendingIntent, so cancel matches what was
 * scheduled.
 */
package ly.persona.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class CampaignAlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so it starts at 0 again in a new process; broadcasts 1 to 6 see counts 0 to 5 and
     * pre-cache, and the 7th sees 6 and cancels.
     */
    private static int requestCount = 0;
    /**
     * Guards against scheduling twice: only startRepeatingAlarm sets it, and only stopAlarm clears
     * it.
     */
    private static boolean timerStarted = false;

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    static void cancelAlarm() {
        try {
            // Any Throwable is caught and logged through the session loader instead of
            // propagating.
            stopAlarm(getAppContext());
        } catch (Throwable throwable) {
            SessionManager.getInstance().loader.logError(throwable, "Can't cancel CampaignAlarmReceiver");
        }
    }

    private static void startRepeatingAlarm(Context context, long startTime, long checkPeriod) {
        timerStarted = true;
        // Alarm type 0 is AlarmManager.RTC_WAKEUP, so startTime is wall-clock milliseconds.
        getAlarmManager(context).setRepeating(0, startTime, checkPeriod, createAlarmIntent(context));
    }

    /**
     * Synchronized so the timerStarted check and its setting happen under one lock; passing false
     * only logs.
     */
    synchronized static void startAlarm(boolean isStart) {
        SdkLogger.logDebugTagged("CampaignAlarmReceiver", "start(): " + isStart);
        if (isStart) {
            try {
                if (CampaignCache.isEnabled() && !timerStarted) {
                    // First fires now, then every 3,600,000 ms (one hour).
                    startRepeatingAlarm(getAppContext(), System.currentTimeMillis(), 60 * 60 * 1000);
                    SdkLogger.logDebugTagged("CampaignAlarmReceiver", "timerStarted");
                }
            } catch (Throwable throwable) {
                SessionManager.getInstance().loader.logError(throwable, "Can't start CampaignAlarmReceiver");
            }
        }
    }

    private static void stopAlarm(Context context) {
        timerStarted = false;
        // Cancel matches because createAlarmIntent rebuilds an equal PendingIntent with the same
        // class, action and request code 9.
        getAlarmManager(context).cancel(createAlarmIntent(context));
    }

    private void preCacheCampaigns() {
        if (CampaignCache.isEnabled()) {
            try {
                List<Initialization.Placement> campaigns = SessionManager.getInstance().getCampaigns();

                //Pre-cache campaigns
                if (CollectionUtils.isNotEmpty(campaigns)) {
                    for (Initialization.Placement placement : campaigns) {
                        // Placement types other than the two video types are skipped.
                        switch (placement.type) {
                            case "rewarded_video":
                            case "video_interstitial": {
                                CampaignAd campaign = CampaignAd.getInstance(placement.id);
                                // load() is called only when the campaign cache does not yet report a
                                // campaign.
                                if (!campaign.campaignCache.hasCampaign()) {
                                    campaign.load();
                                }
                                SdkLogger.logDebugTagged("CampaignAlarmReceiver", "preCache() placement.id: " + placement.id);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable throwable) {
                SessionManager.getInstance().loader.logError(throwable, "Can't run a pre-cache campaign with a timer");
            }
        }
    }

    private static PendingIntent createAlarmIntent(Context context) {
        final Intent intent = new Intent(context, CampaignAlarmReceiver.class);
        intent.setAction("CAMPAIGN_ALARM_ACTION");
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 9 rather than creating
        // another.
        return PendingIntent.getBroadcast(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Context getAppContext() {
        return AdSdk.getAppContext().getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Other actions, compared ignoring case, are ignored and don't advance requestCount.
        if (action != null && action.equalsIgnoreCase("CAMPAIGN_ALARM_ACTION")) {
            SdkLogger.logDebugTagged("CampaignAlarmReceiver", "onReceive()");
            // The count is checked before it is incremented, so cancellation starts at the 7th
            // matching broadcast.
            if (requestCount > 5) {
                cancelAlarm();
            } else {
                preCacheCampaigns();
            }
            requestCount++;
            SdkLogger.logDebugTagged("CampaignAlarmReceiver", "countOfRequests: " + requestCount);
        }
    }
}
