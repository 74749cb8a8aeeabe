/*
 * Checks the wallet password reset by mailed code. An account with a bound email is seeded and
 * signed in, and opening the screen makes the backend mail a code. The test types codes into the
 * four single-digit boxes. A wrong code shows the "Wrong verification code" toast and keeps the
 * screen open, and the mailed code finishes it and starts SetWalletPasswordActivity.
 */
package com.pririvan.totalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.wallet.SetWalletPasswordActivity;
import com.pririvan.totalk.util.DeviceIdManager;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.backend.AccountHandlers;

/** The older wallet password reset: a code mailed to the bound address, typed in four boxes, leads to a new password. */
public class SendResetPayPwdEmailActivityTest extends AppTestBase {

    @Test
    public void mailedCodeLeadsToSettingTheWalletPassword() {
        JSONObject account = new JSONObject();
        account.put("accountId", backend.store().nextId());
        account.put("email", "amy@example.org");
        account.put("sessionDeviceId", DeviceIdManager.getDeviceId());
        backend.store().accounts().put(account.getString("accountId"), account);
        RegisterVO signedIn = new RegisterVO();
        signedIn.setAccountId(account.getString("accountId"));
        signedIn.setEmail("amy@example.org");
        // The saved sign-in carries the email, the address the screen mails the code to.
        AppConfig.getInstance().saveRegisterInfo(signedIn);

        SendResetPayPwdEmailActivity screen = Robolectric.buildActivity(SendResetPayPwdEmailActivity.class,
                new Intent(app, SendResetPayPwdEmailActivity.class)).setup().get();
        // No tap is needed, because building the screen is enough to have the code mailed.
        String mailed = Await.until(() -> AccountHandlers.sentCode(backend, "amy@example.org"));

        // The wrong code differs from the mailed one in its first digit: a mailed "9123" gives
        // "0000", and a mailed "4123" gives "9999".
        type(screen, mailed.charAt(0) == '9' ? "0000" : "9999");
        Screens.until(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // type empties the boxes first, so no digit of the wrong code is left in them.
        type(screen, mailed);
        Screens.until(screen::isFinishing);
        assertEquals(SetWalletPasswordActivity.class.getName(),
                Screens.started(screen, SetWalletPasswordActivity.class).getComponent().getClassName());
    }

    /** The code typed box by box, as the person types it; the fourth digit sends it. */
    private static void type(SendResetPayPwdEmailActivity screen, String code) {
        // The boxes in the order the digits are typed.
        int[] boxes = {R.id.edit_1, R.id.edit_2, R.id.edit_3, R.id.edit_4};
        // All four boxes are emptied, last first, so a second call starts from empty boxes.
        for (int i = boxes.length - 1; i >= 0; i--) {
            ((EditText) screen.findViewById(boxes[i])).setText("");
        }
        // One character goes into each box; a code shorter than four characters would make
        // substring throw.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }
}
