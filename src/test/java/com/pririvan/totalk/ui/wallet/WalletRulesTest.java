/*
 * Tests the checks a wallet transfer goes through, building each step from the intent the step
 * before started, with records put straight into the backend. signIn seeds the account and its
 * wallet, feeStep adds a receiving wallet and walks the first step to get the fee step's intent,
 * and transfer3 goes on from there with the default fee and submits the typed password. A step
 * counts as refused when lastStarted finds no started screen of the next class and the backend's
 * wallet record keeps its balance.
 */
package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.idle;
import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.HorizontalView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

/**
 * The rules a transfer rests on: the fee choices shown and the balance that must cover amount plus
 * fee, and the wallet password (set through the pay center, refused when wrong, required first).
 */
public class WalletRulesTest extends AppTestBase {

    @Test
    public void feesAreShownAndTheBalanceMustCoverAmountPlusFee() {
        // A balance of 1 DCT puts the limit where an amount of 0.9 plus the 0.1 fee just fits.
        signIn("rules-1", "1");
        Transfer2Activity step2 = Robolectric.buildActivity(Transfer2Activity.class, feeStep("WADDR-X")).setup().get();
        ViewGroup fees = step2.findViewById(R.id.container_transfer_fee);
        // Exactly two fee choices are shown, each a row whose left text holds the fee and its
        // name.
        assertEquals(2, fees.getChildCount());
        assertEquals("0.1 (normal)", text(fees, 0));
        assertEquals("0.5 (fast)", text(fees, 1));

        EditText amount = step2.findViewById(R.id.edit_transfer_amount);
        // No fee row is picked, so the normal 0.1 applies: 0.95 + 0.1 = 1.05 is more than the 1
        // DCT balance.
        amount.setText("0.95");
        step2.findViewById(R.id.btn_ok).performClick();
        // Runs pending main-thread work so the refusal toast is there to read.
        idle();
        assertEquals(app.getString(R.string.amount_overrun), ShadowToast.getTextOfLatestToast().toString());
        // null means no confirm step was started.
        assertNull(lastStarted(Transfer3Activity.class));

        // 0.9 + 0.1 = 1.0 equals the balance, which is allowed.
        amount.setText("0.9");
        step2.findViewById(R.id.btn_ok).performClick();
        Intent step3 = Screens.started(step2, Transfer3Activity.class);
        // The amount goes on to the confirm step as the typed text in a string extra.
        assertEquals("0.9", step3.getStringExtra("amount"));
    }

    @Test
    public void aFeeStepWithNoFeeChoicesOpensAndGoesOnWithNoFee() {
        signIn("rules-3", "1");
        // The fee choices come in the data extra; the empty JSON array "[]" gives none.
        Intent intent = new Intent(app, Transfer2Activity.class).putExtra("data", "[]").putExtra("address", "WADDR-Z");
        Transfer2Activity step2 = Robolectric.buildActivity(Transfer2Activity.class, intent).setup().get();
        // With no choices the fee container is hidden.
        assertEquals(View.GONE, step2.findViewById(R.id.container_transfer_fee).getVisibility());

        step2.<EditText>findViewById(R.id.edit_transfer_amount).setText("0.5");
        step2.findViewById(R.id.btn_ok).performClick();
        Intent step3 = Screens.started(step2, Transfer3Activity.class);
        assertEquals("0.5", step3.getStringExtra("amount"));
        // With no fee picked, no data extra is passed on to the confirm step.
        assertNull(step3.getSerializableExtra("data"));
    }

    @Test
    public void walletPasswordIsSetInThePayCenterAndAWrongOneIsRefused() {
        signIn("rules-2", "5");
        // "N" marks that no wallet password has been set yet.
        AppConfig.getInstance().setConfigTradePwd("N");
        // Submitting the confirm step is refused with a toast asking for a password first, and the
        // result screen never opens.
        Transfer3Activity noPassword = transfer3("0.5", "123456");
        until(() -> "set a wallet password first".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        assertNull(lastStarted(ResultActivity.class));

        PayCenterActivity center = Robolectric.buildActivity(PayCenterActivity.class, new Intent(app, PayCenterActivity.class)).setup().get();
        // With the flag at N, the pay center's password row opens the set screen, not the change
        // screen.
        center.findViewById(R.id.hv_pay_pwd).performClick();
        SetWalletPasswordActivity set = Robolectric.buildActivity(SetWalletPasswordActivity.class,
                Screens.started(center, SetWalletPasswordActivity.class)).setup().get();
        set.<EditText>findViewById(R.id.edit_set_trade_password).setText("112233");
        // The two entries differ in the last digit, so the set is refused with pwd_inconsistency.
        set.<EditText>findViewById(R.id.edit_again_set_trade_password).setText("112234");
        set.findViewById(R.id.set_pwd_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.pwd_inconsistency), ShadowToast.getTextOfLatestToast().toString());
        set.<EditText>findViewById(R.id.edit_set_trade_password).setText("112233");
        set.<EditText>findViewById(R.id.edit_again_set_trade_password).setText("112233");
        set.findViewById(R.id.set_pwd_btn).performClick();
        // The set screen finishes once the password is saved.
        until(() -> set.isFinishing() ? true : null);
        assertEquals(AppUtils.md5Upper("112233"), backend.store().table("walletPassword").get("rules-2"));
        // Saving also marks the password as set in AppConfig, so the next confirm step checks it
        // instead of asking for one.
        assertTrue(AppConfig.getInstance().isConfigTradePwd());

        Transfer3Activity wrong = transfer3("0.5", "332211");
        // 332211 is not the 112233 just set.
        until(() -> "wrong wallet password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        // The OK button is enabled again after the refusal so the password can be sent again.
        until(() -> wrong.findViewById(R.id.btn_ok).isEnabled() ? true : null);
        assertNull(lastStarted(ResultActivity.class));
        JSONObject wallet = (JSONObject) backend.store().table("wallet").get("rules-2");
        // The wallet still holds all 5 DCT, so a refused password moves nothing.
        assertEquals(0, new BigDecimal("5").compareTo(wallet.getBigDecimal("dct")));
    }

    /** The fee step as the first transfer step opens it for the address (another account's wallet). */
    private Intent feeStep(String address) {
        // The payee wallet is stored under a key of its own, so the address typed on the first
        // step belongs to a wallet other than the signed-in one; only address and dct are set.
        JSONObject payee = new JSONObject(true);
        payee.put("address", address);
        payee.put("dct", BigDecimal.ZERO);
        backend.store().table("wallet").put("payee-" + address, payee);
        Transfer1Activity step1 = Robolectric.buildActivity(Transfer1Activity.class, new Intent(app, Transfer1Activity.class)).setup().get();
        step1.mAddressEt.setText(address);
        step1.findViewById(R.id.btn_ok).performClick();
        // The app-open ad of the first start may open over it first; the fee step is the one wanted.
        return Screens.started(step1, Transfer2Activity.class);
    }

    /** The confirm step for the amount with the normal fee, the password typed and confirmed. */
    private Transfer3Activity transfer3(String amount, String password) {
        // No fee row is clicked, so the first choice, the normal fee, applies.
        Transfer2Activity step2 = Robolectric.buildActivity(Transfer2Activity.class, feeStep("WADDR-Y")).setup().get();
        step2.<EditText>findViewById(R.id.edit_transfer_amount).setText(amount);
        step2.findViewById(R.id.btn_ok).performClick();
        Transfer3Activity step3 = Robolectric.buildActivity(Transfer3Activity.class,
                Screens.started(step2, Transfer3Activity.class)).setup().get();
        step3.<EditText>findViewById(R.id.transfer_password).setText(password);
        step3.findViewById(R.id.btn_ok).performClick();
        return step3;
    }

    private static String text(ViewGroup fees, int row) {
        // Each fee row holds a HorizontalView whose left text is the fee label, such as "0.1
        // (normal)".
        return ((HorizontalView) fees.getChildAt(row).findViewById(R.id.hv)).getTextLeft();
    }

    /** Signs the account in with a wallet holding the DCT, its balance already shown once. */
    private void signIn(String accountId, String dct) {
        // balance_dct holds the balance as shown text, for example "1 DCT", next to the backend's
        // numeric record.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", accountId).putString("balance_dct", dct + " DCT").commit();
        JSONObject wallet = new JSONObject(true);
        wallet.put("address", "ADDR-" + accountId);
        wallet.put("dct", new BigDecimal(dct));
        wallet.put("point", BigDecimal.ZERO);
        wallet.put("score", BigDecimal.ZERO);
        backend.store().table("wallet").put(accountId, wallet);
    }
}
