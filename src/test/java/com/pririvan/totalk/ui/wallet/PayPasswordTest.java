/*
 * Walks the wallet password change and its reset by SMS code. The account, its phone number and
 * the stored password hash are put into the backend, and each screen is built from the intent the
 * one before it started. The refused change leaves the change screen open, and the reset is
 * started from its forgot link. The code is read back from what the backend recorded as sent, so
 * the reset needs no real message.
 */
package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.backend.AccountHandlers;

/**
 * Changing the wallet password needs the old one; a forgotten one is reset through an SMS code to
 * the account's number, after which a new one is set.
 */
public class PayPasswordTest extends AppTestBase {

    @Test
    public void modifyNeedsTheOldPasswordAndAForgottenOneIsResetBySmsCode() {
        // is_config_trade_pwd "Y" marks a password as already set, so the pay center's password
        // row opens the change screen rather than the set screen.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", "paypwd-1").putString("is_config_trade_pwd", "Y").commit();
        JSONObject account = new JSONObject(true);
        account.put("accountId", "paypwd-1");
        account.put("districtCode", "1");
        account.put("mobileNo", "2025550188");
        // District code 1 and the mobile number give the full number +12025550188, which sentCode
        // looks up below.
        backend.store().accounts().put("paypwd-1", account);
        backend.store().table("walletPassword").put("paypwd-1", AppUtils.md5Upper("111111"));

        PayCenterActivity center = Robolectric.buildActivity(PayCenterActivity.class, new Intent(app, PayCenterActivity.class)).setup().get();
        center.findViewById(R.id.hv_pay_pwd).performClick();
        ModifyPayPasswordActivity modify = Robolectric.buildActivity(ModifyPayPasswordActivity.class,
                Screens.started(center, ModifyPayPasswordActivity.class)).setup().get();
        // 999999 is not the stored 111111, so the change must be refused even though both new
        // entries match.
        modify.<EditText>findViewById(R.id.edit_old_trade_password).setText("999999");
        modify.<EditText>findViewById(R.id.edit_set_trade_password).setText("222222");
        modify.<EditText>findViewById(R.id.edit_again_set_trade_password).setText("222222");
        modify.findViewById(R.id.set_pwd_btn).performClick();
        until(() -> "wrong wallet password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        // A refused change keeps the screen open and leaves the stored hash at that of 111111.
        assertFalse(modify.isFinishing());
        assertEquals(AppUtils.md5Upper("111111"), backend.store().table("walletPassword").get("paypwd-1"));

        modify.findViewById(R.id.forget_pwd_tv).performClick();
        ForgetPayPwsActivity forget = Robolectric.buildActivity(ForgetPayPwsActivity.class,
                Screens.started(modify, ForgetPayPwsActivity.class)).setup().get();
        // The forgot screen hosts its steps as fragments in R.id.container; the first one asks for
        // the number.
        Fragment step = forget.getSupportFragmentManager().findFragmentById(R.id.container);
        step.requireView().<EditText>findViewById(R.id.edit_mobile_number).setText("2025550188");
        step.requireView().findViewById(R.id.btn_ok).performClick();
        Intent codeScreen = Screens.started(forget, SmsCodeActivity.class);
        assertEquals(SmsCodeActivity.class.getName(), codeScreen.getComponent().getClassName());

        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, codeScreen).setup().get();
        // The code the backend recorded for that number is split into four characters, one per
        // box.
        String code = AccountHandlers.sentCode(backend, "+12025550188");
        int[] boxes = {R.id.edit_1, R.id.edit_2, R.id.edit_3, R.id.edit_4};
        for (int i = 0; i < 4; i++) {
            sms.<EditText>findViewById(boxes[i]).setText(code.substring(i, i + 1));
        }
        // No button is pressed: filling the fourth box is enough for the code screen to go on to
        // the set screen.
        Intent setScreen = Screens.started(sms, SetWalletPasswordActivity.class);
        assertEquals(SetWalletPasswordActivity.class.getName(), setScreen.getComponent().getClassName());

        SetWalletPasswordActivity set = Robolectric.buildActivity(SetWalletPasswordActivity.class, setScreen).setup().get();
        set.<EditText>findViewById(R.id.edit_set_trade_password).setText("333333");
        set.<EditText>findViewById(R.id.edit_again_set_trade_password).setText("333333");
        set.findViewById(R.id.set_pwd_btn).performClick();
        // The set screen finishes once the change goes through, so after the wait the hash of
        // 333333 has replaced that of 111111.
        until(() -> set.isFinishing() ? true : null);
        assertEquals(AppUtils.md5Upper("333333"), backend.store().table("walletPassword").get("paypwd-1"));
    }
}
