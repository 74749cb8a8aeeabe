package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.util.CallManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A phone call placed from a number's detail screen (as the call log opens it): the in-call
 * screen shows the pre-call check and, confirmed, dials it; it connects, is hung up and ends on the
 * call-end screen; the call log keeps it. A European callee called from a British number goes
 * through the +1010 prefix; closing the check places no call, also when it closes before the
 * reply to a new pick of the number shown to the callee.
 */
public class OutgoingCallTest extends CallTestBase {

    /** Confirms the pre-call check (callee, rate, balance) the in-call screen shows for a phone number. */
    static Dialog confirmPreCall(InCallActivity call) {
        Dialog dialog = preCallChecked(call);
        dialog.findViewById(R.id.pre_call_btn).performClick();
        return dialog;
    }

    /** The pre-call check the in-call screen shows, once its reply has filled it in. */
    static Dialog preCallChecked(InCallActivity call) {
        return Await.until(() -> {
            DialogFragment check = (DialogFragment) call.getSupportFragmentManager().findFragmentByTag(PreCallDialogFragment.TAG);
            Dialog shown = check == null ? null : check.getDialog();
            return shown != null && ((TextView) shown.findViewById(R.id.pre_call_phone_number_tv)).getText().toString()
                    .startsWith("+") ? shown : null;
        });
    }

    @Test
    public void phoneCallConnectsHangsUpAndIsLogged() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactDetailActivity.start(Robolectric.buildActivity(FragmentActivity.class).setup().get(), "2025550143");
        ContactDetailActivity detail = start(ContactDetailActivity.class, started(ContactDetailActivity.class));
        ViewGroup phones = detail.findViewById(R.id.layout_phone);
        waitUntil(() -> phones.getChildCount() == 1);
        phones.getChildAt(0).performClick();

        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        assertEquals("2025550143", ((TextView) call.findViewById(R.id.text_display_name)).getText().toString());
        Dialog check = confirmPreCall(call);
        assertEquals("0.12PT/DCT/min", ((TextView) check.findViewById(R.id.pre_call_rate_tv)).getText().toString());
        assertEquals("10.00USD", ((TextView) check.findViewById(R.id.pre_call_balance_tv)).getText().toString());
        // the callee's time, in the zone of the region its number dials (+20: Egypt)
        String time = ((TextView) check.findViewById(R.id.pre_call_time_tv)).getText().toString();
        SimpleDateFormat cairo = new SimpleDateFormat("EE HH:mm");
        cairo.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
        long now = System.currentTimeMillis();
        assertTrue(time, time.equals("Egypt local time " + cairo.format(new Date(now)))
                || time.equals("Egypt local time " + cairo.format(new Date(now - 60_000))));
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(backend.store().table("callAuth").size() > 0);
        assertTrue(callSdk.invites().contains("2025550143"));

        press(call.findViewById(R.id.ccb_hangup));
        Intent end = started(CallEndActivity.class);
        waitUntil(call::isFinishing);
        assertEquals("2025550143", end.getStringExtra(CallEndActivity.KEY_MOBILE_NO));
        assertTrue(end.getBooleanExtra(CallEndActivity.KEY_CALL_IS_HANGUP, false));
        assertTrue(callLog().toString(), callLog().contains("2025550143/2"));

        CallEndActivity endScreen = start(CallEndActivity.class, end);
        assertEquals("2025550143", ((TextView) endScreen.findViewById(R.id.call_end_mobile_tv)).getText().toString());
    }

    @Test
    public void europeanCalleeFromABritishNumberIsDialledThroughItsPrefix() throws Exception {
        MyPhoneNumberVO british = new MyPhoneNumberVO();
        british.setNumber("+447700900123");
        british.setDefault(true);
        AppConfig.getInstance().setMyPhoneNumbers(List.of(british));
        CallManager.getInstance().startCall(app, "+33612345678");
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        Dialog check = confirmPreCall(call);
        assertEquals("+33612345678", ((TextView) check.findViewById(R.id.pre_call_phone_number_tv)).getText().toString());
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(callSdk.invites().toString(), callSdk.invites().contains("101033612345678"));
        press(call.findViewById(R.id.ccb_hangup));
        waitUntil(() -> callInfo() == null);
    }

    @Test
    public void closingThePreCallCheckPlacesNoCall() throws Exception {
        int authorised = backend.store().table("callAuth").size();
        CallManager.getInstance().startCall(app, "2025550144");
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        Dialog check = Await.until(() -> {
            DialogFragment shown = (DialogFragment) call.getSupportFragmentManager().findFragmentByTag(PreCallDialogFragment.TAG);
            return shown == null ? null : shown.getDialog();
        });
        check.findViewById(R.id.pre_call_close_layout).performClick();
        waitUntil(() -> callInfo() == null && call.isFinishing());
        assertFalse(callSdk.invites().contains("2025550144"));
        assertEquals(authorised, backend.store().table("callAuth").size());
    }

    @Test
    public void closingTheCheckBeforeANewPicksReplyPlacesNoCall() throws Exception {
        MyPhoneNumberVO british = new MyPhoneNumberVO();
        british.setNumber("+447700900123");
        british.setDefault(true);
        MyPhoneNumberVO american = new MyPhoneNumberVO();
        american.setNumber("+12025550100");
        AppConfig.getInstance().setMyPhoneNumbers(List.of(british, american));
        CallManager.getInstance().startCall(app, "+33612345679");
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        Dialog check = preCallChecked(call);
        int served = backend.store().served().size();
        // the American number picked, the callee is checked again; the check is closed before the reply
        check.findViewById(R.id.pre_call_select_default_number_lv).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        check.findViewById(R.id.pre_call_close_layout).performClick();
        // the close takes effect before the reply comes
        call.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> callInfo() == null && call.isFinishing());
        waitUntil(() -> backend.store().served().subList(served, backend.store().served().size()).contains("/account/preCallAuth"));
        long landed = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > landed);
        assertFalse(callSdk.invites().toString(), callSdk.invites().contains("33612345679"));
        // nor does its reply open the call-end screen
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(next.toString(), CallEndActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
