package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;

/**
 * The phone's contacts come into the app's contact tables, the dialpad finds one by the T9 keys of
 * its name and calls it; the call log lists the call and opens the contact's detail screen.
 */
public class ContactsAndCallLogTest extends CallTestBase {

    private static int phones() {
        try (Cursor c = ContactsDao.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).queryAllPhones()) {
            return c.getCount();
        }
    }

    @Test
    public void dialpadFindsAContactByT9AndTheCallLogOpensItsDetail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install("Jane Roe", "+1 202-555-0177", "Max Pay", "2025550199");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil(() -> phones() == 2);

        main.findViewById(R.id.fab_dial).performClick();
        idle();
        main.findViewById(R.id.dial_num_5).performClick();
        main.findViewById(R.id.dial_num_2).performClick();
        main.findViewById(R.id.dial_num_6).performClick();
        ListView chooser = main.findViewById(R.id.list_dialpad_chooser);
        waitUntil(() -> chooser.getAdapter() != null && chooser.getAdapter().getCount() == 3);
        View row = chooser.getAdapter().getView(0, null, chooser);
        assertEquals("Jane Roe", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        shadowOf(chooser).performItemClick(0);
        idle();

        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        assertEquals("Jane Roe", ((TextView) call.findViewById(R.id.text_display_name)).getText().toString());
        assertEquals("12025550177", ((TextView) call.findViewById(R.id.text_num)).getText().toString());
        call.findViewById(R.id.ccb_hangup).performClick();
        waitUntil(() -> callInfo() == null);

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.tab_main_call);
        idle();
        ListView log = main.findViewById(R.id.list_call_log);
        waitUntil(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
        View logRow = log.getAdapter().getView(0, null, log);
        assertEquals("Jane Roe", ((TextView) logRow.findViewById(R.id.text_name)).getText().toString());
        logRow.findViewById(R.id.view_arrow_round).performClick();

        ContactDetailActivity detail = start(ContactDetailActivity.class, started(ContactDetailActivity.class));
        View callLog = detail.findViewById(R.id.layout_call_log);
        waitUntil(() -> callLog.getVisibility() == View.VISIBLE);
        assertEquals(2, ((android.view.ViewGroup) callLog).getChildCount());
        assertTrue(((android.view.ViewGroup) detail.findViewById(R.id.layout_phone)).getChildCount() > 0);
    }
}
