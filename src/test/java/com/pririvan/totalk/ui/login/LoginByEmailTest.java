/*
 * Logs in by a code mailed to the account's address. A RegisterStep1Fragment in log-in mode is
 * added to LoginActivity, and its email link opens LoginByEmailFragment. The picture code is read
 * from the test backend under the device id. The send button is then pressed with the email empty,
 * then with the picture code empty, then with the picture code wrong, and each is checked by its
 * toast before the right picture code gets a code mailed. Typing the mailed code logs in, saves
 * the email, opens the main screen and uses up the code.
 */
package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.RegisterStep1Fragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.DeviceIdManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.backend.AccountHandlers;

/**
 * Log-in by a code mailed to the account's address: the number step in log-in mode offers the
 * email instead (RegisterStep1Fragment -> LoginByEmailFragment); the code is mailed behind the
 * picture code, and the mailed code logs in.
 */
public class LoginByEmailTest extends AccountTestBase {

    @Test
    public void mailedCodeLogsInAfterThePictureCodeIsRight() throws Exception {
        JSONObject account = account("hana", "81", "9012345678", "secret8");
        account.put("email", "hana@example.org");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        RegisterStep1Fragment step1 = new RegisterStep1Fragment();
        Bundle args = new Bundle();
        // A false "arg_is_register" puts the number step in log-in mode, which is where the email
        // link is offered.
        args.putBoolean("arg_is_register", false);
        step1.setArguments(args);
        login.addFragment(step1, false, false);
        idle();
        step1.getView().findViewById(R.id.text_receive_code_by_email).performClick();
        idle();
        LoginByEmailFragment form = Screens.fragment(login.getSupportFragmentManager(), LoginByEmailFragment.class);
        View view = form.getView();
        // The backend keeps the picture code under this device's id once the form asks for it, so
        // the test waits until it is there.
        waitUntil(() -> AccountHandlers.imageCodeFor(backend, DeviceIdManager.getDeviceId()) != null);
        String picture = AccountHandlers.imageCodeFor(backend, DeviceIdManager.getDeviceId());

        view.findViewById(R.id.text_send_verify_code).performClick();
        idle();
        assertEquals(login.getString(R.string.please_input_email), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.edit_email_address)).setText("hana@example.org");
        view.findViewById(R.id.text_send_verify_code).performClick();
        idle();
        assertEquals(login.getString(R.string.please_input_img_verify_code), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.edit_img_verification)).setText(picture.equals("0000") ? "1111" : "0000");
        view.findViewById(R.id.text_send_verify_code).performClick();
        waitUntil(() -> "The code in the picture does not match".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong picture code mails nothing to the address.
        assertNull(AccountHandlers.sentCode(backend, "hana@example.org"));

        ((EditText) view.findViewById(R.id.edit_img_verification)).setText(picture);
        view.findViewById(R.id.text_send_verify_code).performClick();
        // With the right picture code, the backend records a code sent to the address.
        waitUntil(() -> AccountHandlers.sentCode(backend, "hana@example.org") != null);

        view.findViewById(R.id.btn_ok).performClick();
        idle();
        // Pressing OK without the mailed code is reported before anything is sent.
        assertEquals(login.getString(R.string.please_input_verify_code), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.edit_verify_code)).setText(AccountHandlers.sentCode(backend, "hana@example.org"));
        view.findViewById(R.id.btn_ok).performClick();
        waitUntil(login::isFinishing);

        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertEquals("hana@example.org", AppConfig.getInstance().getEmailAddress());
        Intent next = Screens.started(login, MainActivity.class);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After the log-in, the backend no longer holds a code for the address, so the same code
        // cannot log in twice.
        assertNull("the code is used up", AccountHandlers.sentCode(backend, "hana@example.org"));
    }
}
