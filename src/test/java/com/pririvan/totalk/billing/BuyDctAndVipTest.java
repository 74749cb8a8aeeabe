/*
 * Each test signs in by writing an account id into the app_config preferences, drives the purchase
 * screens by clicks, and finds the account's order in the backend's order table. Billing has no
 * store to reach, so the flow first ends in the service_disconnected toast with the order unpaid.
 * playReports then sets BillingManager's private state by reflection and calls onPurchasesUpdated
 * itself, which must mark the order paid and credit DCT or VIP. until keeps polling its supplier
 * until it returns non-null, which is why the boolean checks map false to null.
 */
package com.pririvan.totalk.billing;

import static com.pririvan.totalk.testing.Await.idle;
import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pririvan.totalk.BuyDctActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.me.MyVipActivity;
import com.pririvan.totalk.ui.me.PayVipEndActivity;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.ui.wallet.MyWalletActivity;
import com.pririvan.totalk.ui.wallet.RechargeResultActivity;
import com.pririvan.totalk.ui.wallet.TopUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;

/**
 * Buying DCT and the VIP subscription. With no Play Store on the device billing answers
 * unavailable: the backend order stays unpaid and nothing is credited. When the store reports the
 * purchase (played here by the test), the app reports it to the backend, which credits the DCT or
 * makes the account VIP, and the app shows the result.
 */
public class BuyDctAndVipTest extends AppTestBase {

    @Test
    public void buyDctStaysUnpaidWithoutPlayAndIsCreditedWhenPlayReportsIt() throws Exception {
        signIn("buy-1");
        MyWalletActivity entry = Robolectric.buildActivity(MyWalletActivity.class, new Intent(app, MyWalletActivity.class)).setup().get();
        // The "0 DCT" text shows the wallet has loaded before the buy screen is opened.
        until(() -> entry.<TextView>findViewById(R.id.my_balance_tv).getText().toString().equals("0 DCT") ? true : null);
        entry.findViewById(R.id.hv_buy_dct).performClick();
        BuyDctActivity buy = Robolectric.buildActivity(BuyDctActivity.class, Screens.started(entry, BuyDctActivity.class)).setup().get();
        ListView products = buy.findViewById(R.id.products_lv);
        // Waits for both products before clicking, since position 1 exists only once the list
        // holds two.
        until(() -> buy.mProductsDatas.size() == 2 ? true : null);
        // Position 1 is expected to be dct_500, which the order check below confirms. The view
        // argument may be null because only the position and id are passed on.
        products.performItemClick(null, 1, 1);
        buy.findViewById(R.id.pay_choose_btn).performClick();

        // until returns the first non-null result of order, so this waits for the order row to
        // appear.
        JSONObject order = until(() -> order("buy-1"));
        assertEquals("dct_500", order.getString("productId"));
        // String.valueOf turns a missing toast into "null", so equals never throws while polling.
        until(() -> app.getString(R.string.service_disconnected).equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        assertFalse(order.getBooleanValue("paid"));
        // No result screen may start while the order is unpaid.
        assertNull(lastStarted(RechargeResultActivity.class));

        playReports(BillingClient.SkuType.INAPP, "dct_500");
        // A RechargeResultActivity start from the buy screen shows that onPurchasesUpdated reached
        // its success path.
        Intent result = Screens.started(buy, RechargeResultActivity.class);
        assertEquals(RechargeResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(order.getBooleanValue("paid"));
        JSONObject wallet = (JSONObject) backend.store().table("wallet").get("buy-1");
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 500 and 500.00 would not match.
        assertEquals(0, new BigDecimal("500").compareTo(wallet.getBigDecimal("dct")));
    }

    @Test
    public void vipDialogSubscribesAndTheReportMakesTheAccountVip() throws Exception {
        signIn("vip-1");
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
        // The container's current fragment is the first top-up step, which holds the join-VIP
        // link.
        Fragment step1 = topUp.getSupportFragmentManager().findFragmentById(R.id.container);
        step1.requireView().findViewById(R.id.join_vip_tv).performClick();
        // Gives the dialog fragment's commit 200 ms of looper time before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        VIPDialogFragment vip = (VIPDialogFragment) topUp.getSupportFragmentManager().findFragmentByTag(VIPDialogFragment.TAG);
        vip.requireDialog().findViewById(R.id.vip_pay).performClick();

        JSONObject order = until(() -> order("vip-1"));
        assertEquals("subscription", order.getString("kind"));
        until(() -> app.getString(R.string.service_disconnected).equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null);
        // VIP must not be granted while billing is unavailable.
        assertFalse(AppConfig.getInstance().isVip());

        playReports(BillingClient.SkuType.SUBS, "vip_monthly");
        Intent end = Screens.started(topUp, PayVipEndActivity.class);
        assertEquals(PayVipEndActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(AppConfig.getInstance().isVip());

        MyVipActivity myVip = Robolectric.buildActivity(MyVipActivity.class, new Intent(app, MyVipActivity.class)).setup().get();
        // The VIP screen must not finish itself at once and must show an end time.
        assertFalse(myVip.isFinishing());
        assertTrue(myVip.<TextView>findViewById(R.id.my_vip_end_time).getText().length() > 0);
        // Lets remaining posted work finish before the test ends.
        idle();
    }

    private void signIn(String accountId) {
        // commit, unlike apply, writes synchronously, so the id is stored before any screen reads
        // it.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", accountId).commit();
    }

    private JSONObject order(String accountId) {
        // Returns the first order for the account, or null so that until keeps polling.
        for (Object o : backend.store().table("order").values()) {
            if (accountId.equals(((JSONObject) o).getString("accountId"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Plays the Play Store finishing the purchase flow that BillingManager launched: an
     *  acknowledged purchase of the product comes back through onPurchasesUpdated. */
    private void playReports(String type, String productId) throws Exception {
        // onPurchasesUpdated relies on BillingManager's private purchasePending and productType,
        // which launching the purchase flow would set. Since the flow never reaches a store here,
        // they are written by reflection.
        BillingManager manager = BillingManager.getInstance();
        set(manager, "purchasePending", true);
        set(manager, "productType", type);
        // The billing library reads purchaseState 0 as purchased, and acknowledged is true. The
        // token includes the product id, so each product's purchase has its own token.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.pririvan.totalk\",\"productId\":\""
                + productId + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + productId
                + "\",\"acknowledged\":true}", "signature");
        // Calls back on the test thread with response OK and the single purchase, as the billing
        // client would.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so each field must be declared on
        // BillingManager itself, not on a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
