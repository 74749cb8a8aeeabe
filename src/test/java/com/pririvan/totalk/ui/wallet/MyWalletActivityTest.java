/*
 * Drives the wallet screens end to end against the in-process backend. Records go straight into
 * its wallet and walletPassword tables, and each later screen is built from the intent its
 * predecessor started, so the steps must run in this order. The wallet records the test holds are
 * the backend's own objects, so a transfer's effect on the balances shows up in them without a
 * reload. The flow id from the result intent is then looked up in the backend's transfer table.
 */
package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.idle;
import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.HorizontalView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

/**
 * The wallet's entry shows the balance from the backend, and a transfer goes through its three
 * steps (address, fee and amount, wallet password) to the result with the flow id; the backend
 * moves amount plus the picked fee out of the wallet and the amount into the receiving wallet. The
 * wallet's own address is shown on its address screen.
 */
public class MyWalletActivityTest extends AppTestBase {

    @Test
    public void showsBalanceAndTransfersInThreeSteps() {
        // The account id in app_config's account_id_v2 must match the key of the backend records
        // made below, or the screens find no wallet.
        signIn("wallet-1");
        wallet("wallet-1", "WADDR1", "10");
        JSONObject to = wallet("wallet-2", "WADDR2", "0");
        // The password is stored as AppUtils.md5Upper of 135790, the digits the third step types
        // and must match.
        backend.store().table("walletPassword").put("wallet-1", AppUtils.md5Upper("135790"));

        Activity entry = Robolectric.buildActivity(MyWalletActivity.class, new Intent(app, MyWalletActivity.class)).setup().get();
        TextView balance = entry.findViewById(R.id.my_balance_tv);
        // The balance arrives asynchronously, so the lambda returns null until the text appears
        // and until keeps waiting; the record's 10 is shown as "10 DCT".
        until(() -> balance.getText().toString().equals("10 DCT") ? true : null);

        entry.findViewById(R.id.hv_transfer).performClick();
        Transfer1Activity step1 = Robolectric.buildActivity(Transfer1Activity.class,
                Screens.started(entry, Transfer1Activity.class)).setup().get();
        step1.mAddressEt.setText("WADDR2");
        step1.findViewById(R.id.btn_ok).performClick();
        Intent next = Screens.started(step1, Transfer2Activity.class);

        Transfer2Activity step2 = Robolectric.buildActivity(Transfer2Activity.class, next).setup().get();
        // Row 1 of the fee list is the fast choice; its 0.5 fee is what the third step shows as
        // the charge and what the backend takes.
        HorizontalView fast = step2.<android.view.ViewGroup>findViewById(R.id.container_transfer_fee)
                .getChildAt(1).findViewById(R.id.hv);
        fast.performClick();
        step2.<EditText>findViewById(R.id.edit_transfer_amount).setText("2");
        step2.findViewById(R.id.btn_ok).performClick();

        Transfer3Activity step3 = Robolectric.buildActivity(Transfer3Activity.class,
                Screens.started(step2, Transfer3Activity.class)).setup().get();
        assertEquals("0.5DCT", step3.<TextView>findViewById(R.id.transfer_charge).getText().toString());
        step3.<EditText>findViewById(R.id.transfer_password).setText("135790");
        step3.findViewById(R.id.btn_ok).performClick();
        Intent result = Screens.started(step3, ResultActivity.class);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());

        // The result screen gets the flow id as its data extra, and that id is also the transfer
        // table's key.
        JSONObject flow = (JSONObject) backend.store().table("transfer").get(result.getStringExtra("data"));
        assertEquals("WADDR2", flow.getString("remoteAddress"));
        // 10 DCT minus the amount 2 minus the fast fee 0.5 leaves 7.5. The record already exists,
        // so computeIfAbsent returns it and the null address and amount are never read.
        assertEquals(0, new BigDecimal("7.5").compareTo(wallet("wallet-1", null, null).getBigDecimal("dct")));
        // The receiver gets only the amount, 0 + 2 = 2; the fee is not passed on.
        assertEquals(0, new BigDecimal("2").compareTo(to.getBigDecimal("dct")));

        entry.findViewById(R.id.hv_wallet_address).performClick();
        WalletAddressActivity address = Robolectric.buildActivity(WalletAddressActivity.class,
                Screens.started(entry, WalletAddressActivity.class)).setup().get();
        TextView code = address.findViewById(R.id.code_tv);
        until(() -> code.getText().toString().equals("WADDR1") ? true : null);
        // Lets queued main-thread work from the address screen run before the test ends.
        idle();
    }

    private void signIn(String accountId) {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", accountId).commit();
    }

    /** The backend's wallet record of the account, made with the given address and DCT. */
    private JSONObject wallet(String accountId, String address, String dct) {
        // computeIfAbsent makes the record only on first use per account and returns that same
        // object after, so a caller can hold it and see later backend changes; point and score
        // start at zero.
        return (JSONObject) backend.store().table("wallet").computeIfAbsent(accountId, k -> {
            JSONObject jo = new JSONObject(true);
            jo.put("address", address);
            jo.put("dct", new BigDecimal(dct));
            jo.put("point", BigDecimal.ZERO);
            jo.put("score", BigDecimal.ZERO);
            return jo;
        });
    }
}
