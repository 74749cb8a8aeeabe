package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pririvan.totalk.R;
import com.pririvan.totalk.business.MessageTaskExecutor;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MessageStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's contacts come into the app's contact tables; the contacts list finds one by the
 * pinyin initials of its name and opens its detail; the call log names a call by the contact and
 * opens the number's detail with its calls.
 */
public class ContactsAndCallLogTest extends CallTestBase {

    private static int phones() {
        try (Cursor c = ContactsDao.getInstance(RuntimeEnvironment.getApplication()).queryAllPhones()) {
            return c.getCount();
        }
    }

    @Test
    public void contactsAreFoundByPinyinAndTheCallLogOpensTheNumbersCalls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install("王小明", "+86 138-0013-8000", "Jane Roe", "2025550199");
        // The main screen starts the contact sync when it opens with the contacts permission.
        MessageTaskExecutor.startContactUpdate(app);
        waitUntil(() -> phones() == 2);

        ContactsFragment contacts = new ContactsFragment();
        FragmentActivity screen = host(contacts);
        ListView list = screen.findViewById(R.id.list_contacts);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        contacts.onQueryTextChange("wxm");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The search stays applied when the list comes back from being stopped.
        screen.getSupportFragmentManager().beginTransaction().detach(contacts).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(contacts).commitNow();
        idle();
        ListView shown = screen.findViewById(R.id.list_contacts);
        assertEquals(1, shown.getAdapter().getCount());
        shadowOf(shown).performItemClick(0);
        ContactDetailActivity detail = start(ContactDetailActivity.class, started(ContactDetailActivity.class));
        ViewGroup detailPhones = detail.findViewById(R.id.layout_phone);
        waitUntil(() -> detailPhones.getChildCount() == 1);

        MessageStore.getInstance(app).insertCallLog("8613800138000", null, 2, 65);
        FragmentActivity log = host(new CallLogFragment());
        ListView rows = log.findViewById(R.id.list_call_log);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("王小明", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        row.findViewById(R.id.view_arrow_round).performClick();

        ContactDetailActivity numberDetail = start(ContactDetailActivity.class, started(ContactDetailActivity.class));
        ViewGroup calls = numberDetail.findViewById(R.id.layout_call_log);
        waitUntil(() -> calls.getVisibility() == View.VISIBLE);
        assertEquals(2, calls.getChildCount());
    }
}
