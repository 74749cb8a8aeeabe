package com.pririvan.totalk.ui.wallet;

import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import standin.ads.AdStandIn;

/**
 * PT exchange: each product offers DCT for PT; a product the PT balance cannot pay is disabled, and
 * an exchange spends the PT, credits the DCT and shows what was given.
 */
public class ExchangeActivityTest extends AppTestBase {

    @Test
    public void exchangeSpendsPtForDctAndDisablesWhatThePtCannotPay() {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", "exchange-1").putString("balance_pt", "150 PT").commit();
        JSONObject wallet = new JSONObject(true);
        wallet.put("address", "EADDR1");
        wallet.put("dct", BigDecimal.ZERO);
        wallet.put("point", new BigDecimal("150"));
        wallet.put("score", BigDecimal.ZERO);
        backend.store().table("wallet").put("exchange-1", wallet);

        ExchangeActivity screen = Robolectric.buildActivity(ExchangeActivity.class, new Intent(app, ExchangeActivity.class)).setup().get();
        LinearLayout rows = screen.findViewById(R.id.exchange_parent_layout);
        until(() -> rows.getChildCount() == 3 ? true : null);
        // Row 0 is the lucky draw; then 1 DCT for 100 PT and 5 DCT for 450 PT.
        assertEquals("1", rows.getChildAt(1).<TextView>findViewById(R.id.pt_amount_tv).getText().toString());
        assertTrue(rows.getChildAt(1).findViewById(R.id.exchange_btn).isEnabled());
        assertFalse(rows.getChildAt(2).findViewById(R.id.exchange_btn).isEnabled());

        rows.getChildAt(1).findViewById(R.id.exchange_btn).performClick();
        DialogFragment shown = until(() -> (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AdDialogFragment"));
        assertEquals("1", shown.requireDialog().<TextView>findViewById(R.id.pt_tv).getText().toString());
        assertEquals(0, new BigDecimal("50").compareTo(wallet.getBigDecimal("point")));
        assertEquals(0, BigDecimal.ONE.compareTo(wallet.getBigDecimal("dct")));

        // the dialog's default ad opens the offer wall; with none to give, its progress closes
        AdStandIn.fill = false;
        try {
            shown.requireDialog().findViewById(R.id.default_ad_img).performClick();
            Await.idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AdStandIn.fill = true;
        }
    }
}
