/*
 * Follows one mobile top-up from the wallet screen to its history and detail. The test seeds a 20
 * DCT wallet and a password hash in the backend, enters a number, keeps the default product and
 * pays by typing the password on the dialog's keypad. The wallet record is the backend's own
 * object, so the charge shows up in it directly. The flow id the result screen gets ties the
 * payment to the history row and its detail screen.
 */
package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.idle;
import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/**
 * A mobile top-up from the wallet: number, the operator's products, the payment dialog with the
 * wallet password; the backend takes price plus service charge from the wallet, and the top-up
 * history lists the flow, whose detail shows it.
 */
public class TopUpActivityTest extends AppTestBase {

    @Test
    public void topsUpANumberAndShowsItInTheHistory() {
        // country_code 1 is the calling code put in front of the number, which gives +12025550123
        // on the detail screen.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", "topup-1").putString("country_code", "1").commit();
        JSONObject wallet = new JSONObject(true);
        wallet.put("address", "TADDR1");
        wallet.put("dct", new BigDecimal("20"));
        wallet.put("point", BigDecimal.ZERO);
        wallet.put("score", BigDecimal.ZERO);
        backend.store().table("wallet").put("topup-1", wallet);
        backend.store().table("walletPassword").put("topup-1", AppUtils.md5Upper("246810"));

        MyWalletActivity entry = Robolectric.buildActivity(MyWalletActivity.class, new Intent(app, MyWalletActivity.class)).setup().get();
        // Waits for the wallet screen's balance request to show the seeded 20 DCT before going on.
        until(() -> entry.<TextView>findViewById(R.id.my_balance_tv).getText().toString().equals("20 DCT") ? true : null);
        entry.findViewById(R.id.hv_top_up).performClick();
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, Screens.started(entry, TopUpActivity.class)).setup().get();

        Fragment step1 = topUp.getSupportFragmentManager().findFragmentById(R.id.container);
        step1.requireView().<EditText>findViewById(R.id.edit_mobile_number).setText("2025550123");
        // The OK button is enabled once the field holds the number; its click shows a confirm
        // dialog whose positive button goes on.
        assertTrue(step1.requireView().findViewById(R.id.btn_ok).isEnabled());
        step1.requireView().findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Steps swap fragments in the container, so the wait holds until the product step is
        // attached and its view made.
        Fragment step3 = until(() -> {
            Fragment f = topUp.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof TopUpStep3Fragment && f.getView() != null ? f : null;
        });
        // The default product costs 5 DCT, and this 0.5 charge comes on top of it.
        assertEquals("Service charge: 0.5 DCT",
                step3.requireView().<TextView>findViewById(R.id.service_charge_tv).getText().toString());

        step3.requireView().findViewById(R.id.btn_ok).performClick();
        // idle lets the fragment transaction that shows the pay dialog commit, so
        // findFragmentByTag can find it.
        idle();
        TopUpPayDialogFragment pay = (TopUpPayDialogFragment) step3.requireFragmentManager()
                .findFragmentByTag(TopUpPayDialogFragment.TAG);
        // +1 is the United States' code (not that of the first region by name, American Samoa)
        assertEquals("United States", pay.requireDialog().<TextView>findViewById(R.id.top_up_dialog_country).getText().toString());
        // 5 DCT price plus the 0.5 DCT service charge.
        assertEquals("5.5 DCT", pay.requireDialog().<TextView>findViewById(R.id.top_up_dialog_all_pay_amount).getText().toString());
        pay.requireDialog().findViewById(R.id.btn_ok).performClick();
        // Each digit goes to the dialog's keypad; no further click follows the sixth digit, which
        // completes the password and sends the payment.
        for (char c : "246810".toCharArray()) {
            pay.onKeyClick(0, String.valueOf(c));
        }
        // The app-open ad of the first start may open before the result screen.
        Intent result = Screens.started(topUp, ResultActivity.class);
        // 20 − 5.5 = 14.5 DCT left.
        assertEquals(0, new BigDecimal("14.5").compareTo(wallet.getBigDecimal("dct")));

        TopUpHistoryActivity history = Robolectric.buildActivity(TopUpHistoryActivity.class,
                new Intent(app, TopUpHistoryActivity.class)).setup().get();
        RecyclerView list = history.<SwipeRecyclerView>findViewById(R.id.swipeRecyclerView).getRecyclerView();
        until(() -> list.getAdapter().getItemCount() == 1 ? true : null);
        // A RecyclerView makes its row views only during layout, so it is measured and laid out by
        // hand before its first child is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView amount = list.getChildAt(0).findViewById(R.id.top_up_receive_amount_tv);
        // The row shows what the number receives, 5 USD, not the 5.5 DCT paid.
        assertEquals("5 USD", amount.getText().toString());
        list.getChildAt(0).performClick();
        TopUpDetailActivity detail = Robolectric.buildActivity(TopUpDetailActivity.class,
                Screens.started(history, TopUpDetailActivity.class)).setup().get();
        // The detail's serial is the same flow id the result screen got as its data extra.
        assertEquals(result.getStringExtra("data"), detail.<TextView>findViewById(R.id.top_up_serial).getText().toString());
        // The number is shown with the +1 calling code in front.
        assertEquals("+12025550123", detail.<TextView>findViewById(R.id.record_duration_tv).getText().toString());
    }
}
