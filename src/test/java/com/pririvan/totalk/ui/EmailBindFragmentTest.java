/*
 * Drives the email-binding screen end to end against the test backend. One account is seeded both
 * in the backend store and as the app's saved sign-in. The test reads the picture code and the
 * mailed code back from the backend through AccountHandlers, as a person would read them. The bind
 * is then checked on both sides, the backend's account record and the app's stored address.
 */
package com.pririvan.totalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.me.EmailBindActivity;
import com.pririvan.totalk.util.DeviceIdManager;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.backend.AccountHandlers;

/**
 * Binding an email address from the account settings: EmailBindActivity shows the older
 * EmailBindFragment (picture code, emailed code, bind) over the older network layer.
 */
public class EmailBindFragmentTest extends AppTestBase {

    @Test
    public void bindsTheEmailWithTheCodeSentToIt() {
        JSONObject account = new JSONObject();
        account.put("accountId", backend.store().nextId());
        // The account's session device is this device's id, the same id the picture code is later
        // looked up by.
        account.put("sessionDeviceId", DeviceIdManager.getDeviceId());
        account.put("oauth", new JSONObject());
        // Accounts are keyed by the accountId string.
        backend.store().accounts().put(account.getString("accountId"), account);
        RegisterVO signedIn = new RegisterVO();
        signedIn.setAccountId(account.getString("accountId"));
        // Saving the register info makes the app treat this account as signed in, so the screen
        // acts for it.
        AppConfig.getInstance().saveRegisterInfo(signedIn);

        EmailBindActivity screen = Robolectric.buildActivity(EmailBindActivity.class,
                new Intent(app, EmailBindActivity.class)).setup().get();
        // The backend has a picture code for this device only after the screen asks for one, so
        // the test waits until it appears.
        String pictureCode = Await.until(() -> AccountHandlers.imageCodeFor(backend, DeviceIdManager.getDeviceId()));
        ((EditText) screen.findViewById(R.id.edit_email_address)).setText("amy@example.org");
        ((EditText) screen.findViewById(R.id.edit_img_verification)).setText(pictureCode);
        // With the address and the matching picture code filled in, this asks the backend to mail
        // a code to the address.
        screen.findViewById(R.id.text_send_verify_code).performClick();

        String mailed = Await.until(() -> AccountHandlers.sentCode(backend, "amy@example.org"));
        ((EditText) screen.findViewById(R.id.edit_verify_code)).setText(mailed);
        screen.findViewById(R.id.btn_ok).performClick();

        // The bind is finished once the success fragment shows, and only then are both stores
        // checked.
        Screens.until(() -> Screens.fragment(screen.getSupportFragmentManager(), EmailBindActivity.BindSuccessFragment.class) != null);
        // account is the same object the backend keeps, so the backend's write is visible here.
        assertEquals("amy@example.org", account.getString("email"));
        assertEquals("amy@example.org", AppConfig.getInstance().getEmailAddress());
        // Pressing OK again, now on the success step, finishes the screen.
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }
}
