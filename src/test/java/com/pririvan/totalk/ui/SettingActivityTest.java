/*
 * Checks that the call mode chosen on SettingActivity persists through CallSettings. The stored
 * mode starts at 0 with the ask row checked, and tapping a row stores 1 or 2. A second visit,
 * built after the first is destroyed, shows the stored mode checked.
 */
package com.pririvan.totalk.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.config.CallSettings;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The older call mode setting: ask each time, network calls or system calls, kept across visits. */
public class SettingActivityTest extends AppTestBase {

    @Test
    public void chosenCallModeIsStoredAndCheckedOnTheNextVisit() {
        ActivityController<SettingActivity> first = open();
        // As the assertions pair them, 0 is the ask row, 1 the network row and 2 the system row.
        assertEquals(0, CallSettings.getInstance().getCallMode(app));
        assertChecked(first.get(), R.id.hv_call_ask);

        first.get().findViewById(R.id.hv_call_network).performClick();
        Await.idle();
        assertEquals(1, CallSettings.getInstance().getCallMode(app));
        assertChecked(first.get(), R.id.hv_call_network);
        // The first screen is destroyed, so the check on the next visit cannot come from its
        // views.
        first.pause().stop().destroy();

        SettingActivity second = open().get();
        assertChecked(second, R.id.hv_call_network);
        second.findViewById(R.id.hv_call_system).performClick();
        assertEquals(2, CallSettings.getInstance().getCallMode(app));
        assertChecked(second, R.id.hv_call_system);
    }

    private ActivityController<SettingActivity> open() {
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        // Lets the work posted during setup finish before the test reads the rows.
        Await.idle();
        return controller;
    }

    /** Exactly the given row shows the check mark. */
    private static void assertChecked(SettingActivity screen, int row) {
        // Each row's img_right child is its check mark: visible only for the given row, GONE for
        // the other two.
        for (int id : new int[]{R.id.hv_call_ask, R.id.hv_call_network, R.id.hv_call_system}) {
            View mark = screen.findViewById(id).findViewById(R.id.img_right);
            assertEquals(id == row ? View.VISIBLE : View.GONE, mark.getVisibility());
        }
    }
}
