/*
 * Runs the my-numbers flow against the test backend. It signs in, adds a second number through
 * AccountHandlers, opens the list from the Me fragment and reads both the rows and the saved
 * config. A pick made in the list reaches AppConfig only when the edit menu item is clicked a
 * second time, which the test checks by reading the config between and after. Removing the
 * account's row from the backend table and clicking again shows the reduced list being saved. The
 * second test points number_domain at a failing path and checks that the progress dialog closes
 * beside a failure toast.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.section.chat.views.SecondNumberDescDialogFragment;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.AccountHandlers;

/**
 * The numbers an account holds: the "my numbers" entry of the profile asks the number service
 * (number_domain setting) and lists the local number and the second numbers it holds, where the
 * person picks the default one; a number the service no longer holds is dropped.
 */
public class MyPhoneNumberTest extends AppTestBase {

    @Test
    public void listsTheSecondNumberTheServiceHoldsAndSavesThePickedDefault() {
        String accountId = Screens.signIn(app);
        // The expiry is given in epoch seconds; row 1's end time text is checked against it below.
        AccountHandlers.addNumber(backend, accountId, "+14155550100", 1893499200L); // 2030-01-01 12:00 UTC
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        MeFragment me = Screens.fragment(main.getSupportFragmentManager(), MeFragment.class);
        me.getView().findViewById(R.id.hv_numbers).performClick();
        Intent intent = Screens.started(main, MyPhoneNumberActivity.class);

        MyPhoneNumberActivity numbers = Robolectric.buildActivity(MyPhoneNumberActivity.class, intent).setup().get();
        ViewGroup rows = numbers.findViewById(R.id.phone_number_layout);
        // Two rows: the local number first, marked default, then the second number from the
        // service.
        assertEquals(2, rows.getChildCount());
        assertEquals("2025550143", text(rows.getChildAt(0), R.id.number_tv));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.default_tv).getVisibility());
        assertEquals("+14155550100", text(rows.getChildAt(1), R.id.number_tv));
        assertTrue(text(rows.getChildAt(1), R.id.my_number_end_time).contains("2030-01-01"));
        // Outside edit mode the checkbox area of a row is hidden.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.edit_layout).getVisibility());

        // The first click on the edit item enters edit mode and shows the checkboxes.
        shadowOf(numbers).clickMenuItem(R.id.action_edit);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        // Checking row 1 moves the default mark on screen at once, off row 0.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.default_tv).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.default_tv).getVisibility());
        assertTrue(AppConfig.getInstance().getMyPhoneNumbers().get(0).isDefault()); // kept only when editing ends
        shadowOf(numbers).clickMenuItem(R.id.action_edit);

        // The second click on the edit item ends editing and saves the pick; index 1 is the second
        // number, which is not local.
        List<MyPhoneNumberVO> saved = AppConfig.getInstance().getMyPhoneNumbers();
        assertFalse(saved.get(0).isDefault());
        assertTrue(saved.get(1).isDefault());
        assertFalse(saved.get(1).isLocal());

        // once the service no longer holds it, the number is dropped and the entry explains second numbers
        backend.store().table("account_numbers").remove(accountId);
        me.getView().findViewById(R.id.hv_numbers).performClick();
        // The request runs asynchronously, so the test waits for the explanation dialog before
        // reading the config.
        Screens.until(() -> Screens.fragment(me.getChildFragmentManager(), SecondNumberDescDialogFragment.class) != null);
        saved = AppConfig.getInstance().getMyPhoneNumbers();
        // Only the local number stays, and it becomes the default again.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isLocal());
        assertTrue(saved.get(0).isDefault());
    }

    @Test
    public void aFailedNumberRequestClosesTheProgressDialog() {
        Screens.signIn(app);
        // the number service answers 404
        app.getSharedPreferences("common_config", Context.MODE_PRIVATE).edit()
                .putString("number_domain", backend.url() + "/down").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        MeFragment me = Screens.fragment(main.getSupportFragmentManager(), MeFragment.class);
        me.getView().findViewById(R.id.hv_numbers).performClick();
        Screens.until(() -> app.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The toast alone is not enough: the progress dialog must also be dismissed and not left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(View row, int id) {
        // Reads the text of the TextView with the given id inside a row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
