package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.login.AccountTestBase;
import com.pririvan.totalk.util.AppLog;

import org.junit.Test;

import java.time.Duration;


/**
 * The about screen's update check (the store listing) and its hidden way to the debug screen (six
 * quick taps on the version), the debug screen's log level, and its network check, which pings the
 * push, backup and API domains.
 */
public class AboutUsDebugTest extends AccountTestBase {

    @Test
    public void sixQuickTapsOnTheVersionOpenDebugWhoseNetworkCheckPingsEachDomain() throws Exception {
        AboutUsActivity about = start(AboutUsActivity.class, new Intent(app, AboutUsActivity.class));
        TextView version = about.findViewById(R.id.text_version);
        // a phone has been up for more than a second (the test device's clock starts near zero)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // six taps spread over more than a second are no way in
        for (int i = 0; i < 6; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertNull(lastStarted(DebugActivity.class));
        for (int i = 0; i < 6; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(version.isEnabled());
        DebugActivity debug = next(about, DebugActivity.class);

        ((Spinner) debug.findViewById(R.id.spinner_log_level)).setSelection(3);
        idle();
        assertEquals(Log.WARN, AppLog.getLogLevel());
        assertEquals(Log.WARN, AppConfig.getInstance().getAppLogLevel());

        debug.findViewById(R.id.btn_check_network).performClick();
        CheckNetworkActivity check = next(debug, CheckNetworkActivity.class);
        check.findViewById(R.id.btn_test).performClick();
        TextView result = check.findViewById(R.id.text_ping_result);
        waitUntil(() -> result.getText().toString().split("\n").length == 3);
        String lines = result.getText().toString();
        assertEquals(3, lines.split(backend.url() + "  ok  ").length - 1);
        assertTrue(backend.store().served().contains("/ping"));
    }

    @Test
    public void checkForUpdateOpensTheStoreListingOrElseItsWebPage() {
        AboutUsActivity about = start(AboutUsActivity.class, new Intent(app, AboutUsActivity.class));
        handles("com.android.browser", "https");
        about.findViewById(R.id.hv_check_update).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.pririvan.totalk",
                shadowOf(about).getNextStartedActivity().getDataString());

        handles("com.android.vending", "market");
        about.findViewById(R.id.hv_check_update).performClick();
        assertEquals("market://details?id=com.pririvan.totalk", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** An app on the phone that views links of the scheme. */
    private void handles(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
