package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.persona.PersonalyServer;

/**
 * A session that lists a rewarded-video placement preloads its campaigns after init (AdSdk ->
 * CampaignAd); when none can be cached the SDK sets its hourly alarm to try again.
 */
public class CampaignAlarmTest extends AppTestBase {

    @Test
    public void videoPlacementWithoutCampaignsSetsTheHourlyAlarm() {
        PersonalyServer server = PersonalyServer.start();
        server.placement("video-app", "placement-1", "rewarded_video");
        AdSdk.init(app, "video-app");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = Await.until(alarms::getNextScheduledAlarm);
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(CampaignAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // an app targeting Android 12+ may only make an immutable or mutable PendingIntent
        assertTrue((shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertTrue(server.errorReports().toString(), server.errorReports().isEmpty());
    }
}
