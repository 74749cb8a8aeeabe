/*
 * Exercises the two contact-change screens reached from account settings. For the email address,
 * the screen first fetches a captcha picture whose code must be typed before a code can be mailed
 * to the new address. The test then tries an empty current address, which gets a local prompt, and
 * a wrong one, which gets the backend's refusal, before the right one. For the mobile number, the
 * SMS code screen completes the change and hands over to a result screen. Every success is checked
 * on the backend account record and in AppConfig.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.login.AccountTestBase;
import com.pririvan.totalk.util.DeviceIdManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.backend.AccountHandlers;

/** Changing the account's email address and its mobile number from the account settings. */
public class EmailAndMobileModifyTest extends AccountTestBase {

    @Test
    public void changesTheEmailWithTheCodeMailedToTheNewAddress() throws Exception {
        JSONObject account = account("ivo", "49", "15112345678", "secret9");
        account.put("email", "ivo@example.org");
        signedIn(account);
        // The screen is opened by tapping its row on the account settings screen, not started
        // directly.
        EmailModifyActivity modify = fromSettings(R.id.hv_support_email, EmailModifyActivity.class);
        String picture = awaitPicture();

        ((EditText) modify.findViewById(R.id.edit_new_email)).setText("ivo@example.net");
        ((EditText) modify.findViewById(R.id.edit_img_verification)).setText(picture);
        // Sending a code needs the captcha text, so the picture must be fetched before this tap.
        modify.findViewById(R.id.text_send_verify_code).performClick();
        // The backend records the code it mailed per address, so the test reads it back rather
        // than guessing it.
        waitUntil(() -> AccountHandlers.sentCode(backend, "ivo@example.net") != null);
        ((EditText) modify.findViewById(R.id.edit_verify_code)).setText(AccountHandlers.sentCode(backend, "ivo@example.net"));

        modify.findViewById(R.id.btn_ok).performClick();
        idle();
        // With the current address left empty, the screen shows its own prompt.
        assertEquals(modify.getString(R.string.please_input_email), ShadowToast.getTextOfLatestToast());
        ((EditText) modify.findViewById(R.id.edit_current_email)).setText("someone@example.org");
        modify.findViewById(R.id.btn_ok).performClick();
        // This message comes from the backend, so a wrong current address is rejected there and
        // the screen stays open.
        waitUntil(() -> "The current email is not the one bound to this account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());

        ((EditText) modify.findViewById(R.id.edit_current_email)).setText("ivo@example.org");
        modify.findViewById(R.id.btn_ok).performClick();
        // Success finishes the screen, which is why the wait is on isFinishing.
        waitUntil(modify::isFinishing);
        assertEquals("ivo@example.net", account.getString("email"));
        // Both the backend record and the locally kept address must hold the new value.
        assertEquals("ivo@example.net", AppConfig.getInstance().getEmailAddress());
    }

    @Test
    public void changesTheMobileNumberWithTheSmsCodeSentToTheNewNumber() throws Exception {
        JSONObject account = account("jan", "1", "2025550160", "secret10");
        signedIn(account);
        MobileModifyActivity modify = fromSettings(R.id.hv_mobile_number, MobileModifyActivity.class);
        // The current number is shown without the calling code.
        assertEquals("2025550160", ((TextView) modify.findViewById(R.id.text_current_mobile)).getText().toString());

        ((EditText) modify.findViewById(R.id.edit_mobile_number)).setText("2025550161");
        modify.findViewById(R.id.btn_ok).performClick();
        // The SMS is sent to the full international form, the plus and calling code 1 followed by
        // the new number.
        SmsCodeActivity sms = enterSentCode(modify, "+12025550161");

        assertEquals("2025550161", account.getString("mobileNo"));
        assertEquals("2025550161", AppConfig.getInstance().getLocalMobileNumber());
        // Once the code is accepted, the modify screen finishes before the result screen is shown.
        assertTrue(modify.isFinishing());
        SmsCodeResultActivity done = next(sms, SmsCodeResultActivity.class);
        // The result screen's tip repeats the new number.
        assertTrue(((TextView) done.findViewById(R.id.text_tips)).getText().toString().contains("2025550161"));
        done.findViewById(R.id.btn_done).performClick();
        assertTrue(done.isFinishing());
    }

    /** The code the captcha picture shows, once the screen has fetched it. */
    private String awaitPicture() throws InterruptedException {
        // The code is keyed by this device's id, which the screen sends with its captcha request.
        waitUntil(() -> AccountHandlers.imageCodeFor(backend, DeviceIdManager.getDeviceId()) != null);
        return AccountHandlers.imageCodeFor(backend, DeviceIdManager.getDeviceId());
    }
}
