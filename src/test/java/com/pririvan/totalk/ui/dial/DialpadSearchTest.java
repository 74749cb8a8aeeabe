package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;

/**
 * The main screen's dial button opens the dialpad; the keys search the contacts by the T9 code of
 * their names' pinyin initials and by number, each list ending with the "new contact" rows; a
 * found contact is called from its row.
 */
public class DialpadSearchTest extends CallTestBase {

    private int phones() {
        try (Cursor c = ContactsDao.getInstance(app).queryAllPhones()) {
            return c.getCount();
        }
    }

    private static void type(View dialpad, int... keys) {
        for (int key : keys) {
            dialpad.findViewById(key).performClick();
        }
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text_name)).getText().toString();
    }

    @Test
    public void dialpadFindsContactsByT9PinyinAndNumberAndCallsOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install("王小明", "138 0013 8000", "Jane Roe", "2025550199");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The main screen starts the contact sync when it opens with the contacts permission.
        waitUntil(() -> phones() == 2);

        main.findViewById(R.id.fab_dial).performClick();
        idle();
        View dialpad = main.getSupportFragmentManager().findFragmentByTag("dialpad").requireView();
        ListView list = dialpad.findViewById(R.id.list_dialpad_chooser);

        // "wxm" on the T9 keys.
        type(dialpad, R.id.dial_num_9, R.id.dial_num_9, R.id.dial_num_6);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("王小明", name(list, 0));
        assertEquals(main.getString(R.string.create_new_contact), name(list, 1));

        // Long-pressing delete clears the digits; a part of a number finds its contact.
        dialpad.findViewById(R.id.dial_delete).performLongClick();
        type(dialpad, R.id.dial_num_5, R.id.dial_num_5, R.id.dial_num_5, R.id.dial_num_0, R.id.dial_num_1);
        waitUntil(() -> list.getAdapter().getCount() == 3 && "Jane Roe".equals(name(list, 0)));

        // Digits that match nobody leave only the rows that make a contact of them.
        type(dialpad, R.id.dial_num_7);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        Intent insert;
        do {
            // the main screen may have started its ad screen before
            insert = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_INSERT.equals(insert.getAction()));
        assertEquals("555017", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // "99" begins the initials' code of one and is in the number of the other: names first.
        dialpad.findViewById(R.id.dial_delete).performLongClick();
        type(dialpad, R.id.dial_num_9, R.id.dial_num_9);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Jane Roe", name(list, 1));
        shadowOf(list).performItemClick(0);
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        assertEquals("王小明", ((TextView) call.findViewById(R.id.text_display_name)).getText().toString());
        OutgoingCallTest.confirmPreCall(call);
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertEquals(true, callSdk.invites().contains("13800138000"));
        press(call.findViewById(R.id.ccb_hangup));
        waitUntil(() -> callInfo() == null);
    }
}
