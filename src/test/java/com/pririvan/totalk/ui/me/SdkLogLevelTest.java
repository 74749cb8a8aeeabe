package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.util.CallManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug screen's SDK log level goes to the calling engine's log filter and is kept for the
 * next start: at 0 the engine writes nothing, above it writes its lines (tag "fylib").
 */
public class SdkLogLevelTest extends AppTestBase {

    private static List<String> engineLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fylib")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The engine's lines while the app hangs up (it makes the engine first) at the picked level. */
    private List<String> hangUpAt(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        CallManager.getInstance().endCall();
        return engineLines();
    }

    @Test
    public void sdkLogLevelFiltersTheEnginesLinesAndIsKept() {
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(app, DebugActivity.class)).setup().get();
        Spinner sdk = debug.findViewById(R.id.sdk_log_level);
        assertTrue(hangUpAt(sdk, 0).isEmpty());
        List<String> lines = hangUpAt(sdk, 2);
        assertTrue(lines.toString(), lines.contains("invoke endCall()"));
        assertEquals(2, AppConfig.getInstance().getSdkLogLevel());

        DebugActivity again = Robolectric.buildActivity(DebugActivity.class, new Intent(app, DebugActivity.class)).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.sdk_log_level)).getSelectedItemPosition());
    }
}
