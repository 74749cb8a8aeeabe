/*
 * Broadcast receiver that turns every broadcast it receives into one onPurchasesUpdated call on
 * the listener given at construction, without checking the action; the action constant is there
 * for registering it.
 */
package com.pririvan.totalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface PurchaseListener {
        void onPurchasesUpdated();
    }

    private final PurchaseListener listener;

    public BillingReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null)
            listener.onPurchasesUpdated();
    }
}
