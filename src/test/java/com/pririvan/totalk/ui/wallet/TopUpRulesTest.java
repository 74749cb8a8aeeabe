/*
 * Checks the pricing and failure rules of the top-up payment. Each test signs in its own account
 * with a fresh wallet, so balances never carry over between tests. The helpers walk the shared
 * path in order: signIn seeds preferences and backend records, products enters a number and
 * confirms it up to the product step, and payDialog opens the payment dialog from there. The
 * password is then typed on the dialog's keypad, and the wallet record, the backend's own object,
 * is checked once the result screen has opened.
 */
package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.idle;
import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.me.MyVipActivity;
import com.pririvan.totalk.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * Top-up payment rules: PT may pay a tenth of the price (whole PT, one for one), which the dialog
 * shows and the backend takes; a VIP pays no service charge and its VIP page shows what that saved;
 * a product list whose nonce has expired makes the payment time out and the flow go back to the
 * number; a mistyped wallet password can be typed again and then pays.
 */
public class TopUpRulesTest extends AppTestBase {

    @Test
    public void ptPaysPartOfThePrice() {
        // 20 DCT and 30 PT; only one PT is needed here.
        JSONObject wallet = signIn("topup-pt", "20", "30");
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
        Fragment step3 = products(topUp);
        LinearLayout rows = step3.requireView().findViewById(R.id.container_providers_layout);
        // Row 1 is the product priced 10 DCT; without VIP its 1 DCT service charge makes 11, as
        // the VIP test's 10 for the same row shows.
        rows.getChildAt(1).performClick();
        TopUpPayDialogFragment pay = payDialog(step3);
        TextView total = pay.requireDialog().findViewById(R.id.top_up_dialog_all_pay_amount);
        assertEquals("11 DCT", total.getText().toString());
        // A tenth of the 10 DCT price is 1, so one whole PT can stand for 1 DCT.
        assertEquals("Use 1 PT to pay 1 DCT less",
                pay.requireDialog().<TextView>findViewById(R.id.top_up_dialog_deduct_tv).getText().toString());
        pay.requireDialog().findViewById(R.id.top_up_check_deduct_layout).performClick();
        // Ticking the deduction takes 1 DCT off: 11 − 1 = 10.
        assertEquals("10 DCT", total.getText().toString());

        pay.requireDialog().findViewById(R.id.btn_ok).performClick();
        for (char c : "135246".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        resultShown(topUp);
        // 20 − 10 = 10 DCT and 30 − 1 = 29 PT, so the backend takes the PT part as well as the
        // DCT.
        assertEquals(0, new BigDecimal("10").compareTo(wallet.getBigDecimal("dct")));
        assertEquals(0, new BigDecimal("29").compareTo(wallet.getBigDecimal("point")));
    }

    @Test
    public void anExpiredProductListTimesOutBackToTheNumber() {
        signIn("topup-late", "20", "0");
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
        Fragment step3 = products(topUp);
        TopUpPayDialogFragment pay = payDialog(step3);
        // Removing the account's nonce after the list loaded, but before paying, makes the list's
        // nonce expired by the time the payment is sent.
        backend.store().table("topUpNonce").remove("topup-late");
        pay.requireDialog().findViewById(R.id.btn_ok).performClick();
        for (char c : "135246".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        // The timeout shows as a toast with the payment_timeout text.
        until(() -> app.getString(R.string.payment_timeout).equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        // Moves the main looper's clock two seconds ahead so work delayed within that time runs;
        // after it the container holds the number step again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TopUpStep1Fragment.class, topUp.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void aMistypedPasswordTypedAgainPays() {
        JSONObject wallet = signIn("topup-retry", "20", "0");
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
        // The default product, with no row clicked, costs 5 DCT plus 0.5 service charge, as the
        // 14.5 below shows.
        TopUpPayDialogFragment pay = payDialog(products(topUp));
        pay.requireDialog().findViewById(R.id.btn_ok).performClick();
        // 135247 differs from the stored 135246 only in its last digit.
        for (char c : "135247".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        until(() -> "wrong wallet password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        // Six deletes clear all six typed digits, so the retry starts from an empty entry.
        for (int i = 0; i < 6; i++) {
            pay.onDeleteClick();
        }
        for (char c : "135246".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        resultShown(topUp);
        // Only the correct second entry is charged: 20 − 5.5 = 14.5; the refused one took nothing.
        assertEquals(0, new BigDecimal("14.5").compareTo(wallet.getBigDecimal("dct")));
    }

    @Test
    public void aVipPaysNoServiceChargeAndSeesWhatItSaved() {
        JSONObject wallet = signIn("topup-vip", "20", "0");
        // The vip table holds the expiry in milliseconds, here an hour ahead, so the account stays
        // VIP for the whole test.
        backend.store().table("vip").put("topup-vip", System.currentTimeMillis() + 3600_000L);
        // The fetch loads the VIP state into AppConfig, and the top-up screen opened next reads it
        // from there.
        ApiHelper.fetchVipExtension(null);
        until(() -> AppConfig.getInstance().isVip() ? true : null);
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
        Fragment step3 = products(topUp);
        step3.requireView().<LinearLayout>findViewById(R.id.container_providers_layout).getChildAt(1).performClick();
        TopUpPayDialogFragment pay = payDialog(step3);
        // Same row 1 as in the PT test, but without its 1 DCT service charge: 10 instead of 11.
        assertEquals("10 DCT", pay.requireDialog().<TextView>findViewById(R.id.top_up_dialog_all_pay_amount).getText().toString());
        pay.requireDialog().findViewById(R.id.btn_ok).performClick();
        for (char c : "135246".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        resultShown(topUp);
        // 20 − 10 = 10 DCT.
        assertEquals(0, new BigDecimal("10").compareTo(wallet.getBigDecimal("dct")));

        // A second fetch picks up the saving this payment made; economize "1" is the 1 DCT charge
        // not paid.
        ApiHelper.fetchVipExtension(null);
        until(() -> "1".equals(AppConfig.getInstance().getVipInfo().getEconomize()) ? true : null);
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class, new Intent(app, MyVipActivity.class)).setup().get();
        // The VIP page formats the my_vip_top_amount string with that saving.
        assertEquals(app.getString(R.string.my_vip_top_amount, "1"),
                vip.<TextView>findViewById(R.id.my_vip_top_amount_tv).getText().toString());
    }

    /** Waits for the payment's result screen (the app-open ad of the first start may open before it). */
    private void resultShown(TopUpActivity topUp) {
        Screens.started(topUp, ResultActivity.class);
    }

    /** Number, confirm, and the operator's product list (step 3). */
    private Fragment products(TopUpActivity topUp) {
        // The number step is the container's first fragment.
        Fragment step1 = topUp.getSupportFragmentManager().findFragmentById(R.id.container);
        step1.requireView().<EditText>findViewById(R.id.edit_mobile_number).setText("2025550177");
        step1.requireView().findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The product list comes from the backend, so this waits until the container holds the
        // product step with its view made.
        return until(() -> {
            Fragment f = topUp.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof TopUpStep3Fragment && f.getView() != null ? f : null;
        });
    }

    private TopUpPayDialogFragment payDialog(Fragment step3) {
        step3.requireView().findViewById(R.id.btn_ok).performClick();
        // Lets the transaction that shows the dialog commit so the lookup by tag finds it.
        idle();
        return (TopUpPayDialogFragment) step3.requireFragmentManager().findFragmentByTag(TopUpPayDialogFragment.TAG);
    }

    /** Signs in with a wallet of the DCT and PT (its balance already shown) and a wallet password. */
    private JSONObject signIn(String accountId, String dct, String pt) {
        // balance_dct and balance_pt hold the balances as shown text, for example "20 DCT", and
        // country_code 1 is the number's calling code.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", accountId).putString("country_code", "1")
                .putString("balance_dct", dct + " DCT").putString("balance_pt", pt + " PT").commit();
        JSONObject wallet = new JSONObject(true);
        wallet.put("address", "ADDR-" + accountId);
        wallet.put("dct", new BigDecimal(dct));
        wallet.put("point", new BigDecimal(pt));
        wallet.put("score", BigDecimal.ZERO);
        backend.store().table("wallet").put(accountId, wallet);
        // The correct password in every test is 135246, stored as AppUtils.md5Upper of it.
        backend.store().table("walletPassword").put(accountId, AppUtils.md5Upper("135246"));
        return wallet;
    }
}
