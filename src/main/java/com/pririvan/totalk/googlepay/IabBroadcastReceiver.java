package com.pririvan.totalk.googlepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every broadcast it receives to the listener without looking at the intent, so the
 * action filter must be given where the receiver is registered.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action to be sent in the intent for a change in our purchased
     * items (that is, if we just bought/refunded something)
     */
    public static final String ACTION_PURCHASES_UPDATED =
            "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * The {@link IabBroadcastReceiver.PurchasesUpdatedListener} that will be notified when the purchases are updated.
     */
    private final PurchasesUpdatedListener listener;

    /**
     * Creates a new instance which will notify {@code listener} when a broadcast is received.
     */
    public IabBroadcastReceiver(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed; the broadcast is then ignored.
        if (listener != null) listener.onPurchasesUpdated();
    }

    public interface PurchasesUpdatedListener {

        /**
         * Invoked when the receiver gets a broadcast.
         */
        void onPurchasesUpdated();
    }

}
