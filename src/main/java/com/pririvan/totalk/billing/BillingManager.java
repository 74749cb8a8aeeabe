/*
 * Runs Google Play Billing purchases of subscriptions and one-time products and reports each
 * purchase to the app's server. A purchase call stores the order id and listener, connects the
 * shared BillingClient if needed, queries the product's SKU details under a delayed timeout task,
 * and launches the billing flow. onPurchasesUpdated then saves a purchase-token-to-order-id entry
 * in CommonConfig and sends subscriptions through acknowledge-then-report and one-time items
 * through report-then-consume. restorePurchases replays the same handling for purchases the store
 * already lists, without toasting report errors. The single shared instance holds orderId,
 * productType, payListener, purchasePending and timedOut, all of which describe only the most
 * recent purchase.
 */
package com.pririvan.totalk.billing;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.SubscriptionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Each BillingClient built here is registered with this object as its purchases-updated listener,
 * so the results of launched flows arrive in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created lazily by getInstance, with no synchronization around the null check.
     */
    private static BillingManager instance;

    /**
     * Built by initBillingClient and rebuilt whenever a method finds it null; the method that
     * rebuilds it returns without doing its own work in that call.
     */
    private BillingClient billingClient;

    /**
     * Cleared by destroy; every dialog and success callback checks it for null first.
     */
    private PayListener payListener;
    /**
     * Overwritten by each purchase call and read later by the error logging in the notify and
     * acknowledge callbacks, so it reflects the latest purchase, not necessarily the one being
     * reported.
     */
    private String orderId;
    /**
     * Set only once SKU details arrive; onPurchasesUpdated uses it to choose subscription handling
     * or one-time handling, and any value other than SUBS is treated as one-time.
     */
    private String productType;

    private BillingManager() {
        initBillingClient();
    }

    /**
     * Set to true just before launchBillingFlow and cleared by the first onPurchasesUpdated after
     * it; updates that arrive while it is false are logged and dropped.
     */
    private volatile boolean purchasePending = false;
    /**
     * Reset to false before each SKU query; once the timeout task sets it, a late SKU result is
     * discarded instead of launching a flow.
     */
    private volatile boolean timedOut;
    /**
     * Fires if the SKU query has not answered in time; it marks the query as timed out, toasts,
     * and hides the progress dialog.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            ToastUtils.showResId(R.string.pay_timeout);
            setDialogVisible(false);
        }
    };

    /**
     * Runs onReady at once when the client is already connected; otherwise it connects first and
     * runs onReady only when setup returns OK. On setup failure the dialog is hidden and, if
     * showError is true, the response code is shown as a toast. A disconnect is only logged and
     * triggers no reconnect.
     */
    private void connectAndRun(final Runnable onReady, boolean showError) {
        if (billingClient == null) {
            initBillingClient();
            return;
        }
        if (billingClient.isReady()) {
            onReady.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                AppLog.warn("BillingManager, service Connection onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AppLog.debug("BillingManager, service Connection success");
                    if (onReady != null) {
                        onReady.run();
                    }
                } else {
                    AppLog.warn("BillingManager, service Connection error: " + billingResult.getResponseCode());
                    setDialogVisible(false);
                    if (showError) {
                        showBillingError(billingResult.getResponseCode());
                    }
                }
            }
        });
    }

    /**
     * Uses the application context from App.instance(), so the client does not hold the Activity;
     * enablePendingPurchases is required by this Play Billing API before build.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(App.instance())
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Maps a response code to a toast message; codes that are not listed, such as OK or
     * ITEM_ALREADY_OWNED, show nothing.
     */
    private void showBillingError(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                ToastUtils.showResId(R.string.service_disconnected);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                ToastUtils.showResId(R.string.pay_cancel);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                ToastUtils.showResId(R.string.net_error);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                ToastUtils.showResId(R.string.pay_fail);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                ToastUtils.showResId(R.string.feature_not_supported);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                ToastUtils.showResId(R.string.pay_timeout);
                break;
        }
    }

    /**
     * Creates the instance on first call, which also builds the BillingClient in the constructor.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }


    /**
     * Detaches the listener only; the BillingClient and its connection stay as they are.
     */
    public void destroy() {
        AppLog.debug("BillingManager, Destroying the manager.");
        payListener = null;
    }

    /**
     * The order id and listener are stored before the flow starts because the asynchronous
     * callbacks that follow read them from the fields.
     */
    public void purchaseSubscription(Activity context, String productId, String orderId,
                                     PayListener payListener) {
        this.orderId = orderId;
        this.payListener = payListener;
        startPurchase(context, productId, BillingClient.SkuType.SUBS);
    }

    public void purchaseInApp(Activity context, String productId, String orderId,
                              PayListener payListener) {
        this.orderId = orderId;
        this.payListener = payListener;
        startPurchase(context, productId, BillingClient.SkuType.INAPP);
    }

    /**
     * Passes false, so a failed connection here hides the dialog but shows no error toast.
     */
    public void restorePurchases() {
        connectAndRun(this::queryAllPurchases, false);
    }

    /**
     * Example: after a subscription flow, a result of OK with one purchase saves that purchase's
     * token under the current orderId and then acknowledges and reports it. A result of
     * USER_CANCELED logs buy_sub_pay_failed and toasts the cancel message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(!purchasePending){
            AppLog.warn("BillingManager, onPurchasesUpdated other account pay, ignore");
            return;
        }
        purchasePending = false;
        AppLog.debug("BillingManager, onPurchasesUpdated: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // A result of OK with no purchases is treated as failure and nothing is reported.
            if (purchases == null || purchases.size() == 0) {
                ToastUtils.showResId(R.string.pay_fail);
                AppLog.error("BillingManager, onPurchasesUpdated purchases is null");
                return;
            }
            for (Purchase purchase : purchases) {
                AppLog.debug("BillingManager, onPurchasesUpdated purchase: "+purchase.toString()
                        + " \nPayload: " + purchase.getDeveloperPayload());
                // Keyed by purchase token so the later report steps, and a restore run in a later
                // session, can find the server order id for this purchase.
                CommonConfig.getInstance().saveOrderId(purchase.getPurchaseToken(), orderId);
                AppLog.debug("BillingManager, write order");
                if (TextUtils.equals(productType, BillingClient.SkuType.SUBS)) {
                    handleSubscriptionPurchase(purchase, true);
                } else {
                    notifyInApp(purchase.getPurchaseToken(), true);
                }
            }
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            AppUtils.logOrderError(TextUtils.equals(productType, BillingClient.SkuType.INAPP)?
                    "buy_dct_pay_failed":"buy_sub_pay_failed", orderId
                    , billingResult.getResponseCode() + "");
            ToastUtils.showResId(R.string.pay_fail);
            queryPurchasesAsync(BillingClient.SkuType.INAPP);
            queryPurchasesAsync(BillingClient.SkuType.SUBS);
        } else {
            AppUtils.logOrderError(TextUtils.equals(productType, BillingClient.SkuType.INAPP)?
                    "buy_dct_pay_failed":"buy_sub_pay_failed", orderId
                    , billingResult.getResponseCode() + "");
            showBillingError(billingResult.getResponseCode());
        }
    }

    /**
     * An empty or null product id stops the purchase before any connection attempt, and no error
     * is shown to the user.
     */
    private void startPurchase(Activity context, String productId, String type) {
        if (TextUtils.isEmpty(productId)) {
            AppLog.error("BillingManager, launchBillingFlow productId is null");
            return;
        }
        AppLog.debug("BillingManager, launchBillingFlow productId is " + productId);
        executeWhenReady(() -> querySkuAndLaunch(type, productId, context));
    }

    /**
     * Runs the task at once when connected; otherwise connectAndRun connects first with error
     * toasts enabled.
     */
    private void executeWhenReady(Runnable runnable) {
        if (billingClient != null && billingClient.isReady()) {
            AppLog.debug("BillingManager, billingClient is isReady");
            runnable.run();
        } else {
            connectAndRun(runnable, true);
        }
    }

    /**
     * Subscriptions are checked against the device's feature support first; on failure a toast is
     * shown and no dialog is opened.
     */
    private void querySkuAndLaunch(String type, String productId, Activity context) {
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            initBillingClient();
            return;
        }
        if (TextUtils.equals(type, BillingClient.SkuType.SUBS)) {
            BillingResult responseCode = billingClient
                    .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AppLog.error("BillingManager, buyVip isFeatureSupported: " + responseCode.getResponseCode());
                ToastUtils.showResId(R.string.feature_not_supported);
                return;
            }
        }
        // The dialog stays up from here until the SKU result arrives, the timeout fires, or the
        // flow launches.
        setDialogVisible(true);
        timedOut = false;
        // Only the single requested product id is queried, using the type passed in.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        params.setSkusList(skuList).setType(type);
        AppLog.debug("BillingManager, launchBillingFlow start querySkuDetails");
        long startTime = System.currentTimeMillis();
        // The returned Handler is kept so the callback can cancel the pending timeout; it may be
        // null, and then the timeout is left running.
        Handler handler = TkMobUtils.runDelayed(timeoutRunnable, 8000);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList)
                -> {
            AppLog.debug("BillingManager, querySkuDetailsAsync finish durtion: "
                    + (System.currentTimeMillis() - startTime));
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            // Checked after cancelling the timeout, so a result that arrives after the timeout has
            // fired returns here without a toast.
            if (timedOut) {
                AppLog.error("BillingManager, querySkuDetailsAsync timeout");
                return;
            }
            // Rebuilds the client if it was cleared during the query; the launch below then uses
            // the new client.
            if (this.billingClient == null) {
                initBillingClient();
            }
            // No matching SKU means the product id or type is not available, so the user sees a
            // failure and the dialog is hidden.
            if (skuDetailsList == null || skuDetailsList.size() == 0) {
                AppLog.error("BillingManager, launchBillingFlow skuDetailsList is null");
                ToastUtils.showResId(R.string.pay_fail);
                setDialogVisible(false);
                return;
            }
            // Recorded only now, after a successful SKU lookup, so a failed lookup leaves the
            // previous purchase's type in place.
            productType = type;
            // One product id was queried, so usually one entry is here; each entry would launch
            // its own flow.
            for (SkuDetails skuDetails : skuDetailsList) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(AppConfig.getInstance().getAccountId())
                        .setSkuDetails(skuDetails)
                        .build();
                AppLog.debug("BillingManager, launchBillingFlow skuDetails: " + skuDetails.toString());
                setDialogVisible(false);
                // Set before the launch so the onPurchasesUpdated that follows is accepted.
                purchasePending = true;
                this.billingClient.launchBillingFlow(context, flowParams);
            }
        });
    }

    /**
     * Each call checks connection readiness on its own before querying.
     */
    private void queryPurchasesAsync(String type) {
        executeWhenReady(() -> queryPurchasesOfType(type));
    }

    /**
     * Lists the purchases that queryPurchases returns for one type. Subscriptions go through the
     * acknowledge-and-report path without error toasts. One-time purchases that are already
     * acknowledged are consumed directly, and the rest are reported first. Any response code other
     * than OK is ignored here.
     */
    private void queryPurchasesOfType(String skuType) {
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            initBillingClient();
            return;
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases == null || purchases.size() == 0) {
                AppLog.warn("BillingManager, queryPurchases purchases size is null");
                return;
            }
            for (Purchase purchase : purchases) {
                AppLog.debug("BillingManager, queryPurchases purchases: " + purchase.toString());
                if (TextUtils.equals(skuType, BillingClient.SkuType.SUBS)) {
                    handleSubscriptionPurchase(purchase, false);
                } else if (TextUtils.equals(skuType, BillingClient.SkuType.INAPP)) {
                    if (purchase.isAcknowledged()) {
                        consumePurchase(purchase.getPurchaseToken());
                    } else {
                        notifyInApp(purchase.getPurchaseToken(), false);
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a listener; otherwise it posts the change to the UI thread, since
     * billing and HTTP callbacks may arrive on other threads.
     */
    private void setDialogVisible(boolean isShow) {
        AppLog.debug("BillingManager, showDialog: " + isShow);
        if (payListener != null) {
            TkMobUtils.runOnUiThread(() -> dispatchShowDialog(isShow));
        }
    }

    /**
     * The caller supplies it: showDialog toggles a progress indicator, and paySuccess receives the
     * server's response text after a successful report.
     */
    public interface PayListener {
        void showDialog(boolean isShow);

        void paySuccess(String updateInfo);
    }


    /**
     * Subscriptions are queried before one-time items, but each runs on its own.
     */
    private void queryAllPurchases() {
        AppLog.debug("BillingManager, query Purchases");
        queryPurchasesAsync(BillingClient.SkuType.SUBS);
        queryPurchasesAsync(BillingClient.SkuType.INAPP);
    }

    /**
     * Reports a subscription to the server only when an order id is stored for its token; without
     * one the dialog is hidden and nothing is sent. The parameters go in a TreeMap, so they are
     * passed in key-sorted order.
     */
    private void notifySubscription(String purchaseToken, String productId, boolean showPayError) {
        String subsOrderId = CommonConfig.getInstance().getOrderId(purchaseToken);
        if (TextUtils.isEmpty(subsOrderId)) {
            AppLog.warn("BillingManager, notifySub subsOrderId is null");
            setDialogVisible(false);
            return;
        }
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("purchaseToken", purchaseToken);
        map.put("orderId", subsOrderId);
        map.put("subscriptionId", productId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSubscriptionReportUrl())
                .setParams(map)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String updateInfo) {
                        AppLog.debug("BillingManager, notifySub onSuccess: " + updateInfo);
                        AppLog.debug("BillingManager, notifySub remove orderId");
                        // Removing the entry after a successful report means the same token is not
                        // reported again by a later restore.
                        CommonConfig.getInstance().removeOrderId(purchaseToken);
                        // The server's response text is stored as the VIP info before the listener
                        // is told.
                        AppConfig.getInstance().setVipInfo(updateInfo);
                        if (payListener != null) {
                            payListener.paySuccess(updateInfo);
                        }
                    }

                    @Override
                    public void onFailure2(ApiResultException ex) {
                        AppLog.error("BillingManager, notifySub onFailure: " + ex.getMessage());
                        AppUtils.logOrderError("buy_sub_notify_failed", orderId
                                , "msg: " + ex.getMessage() + " code: " + ex.getErrorCode());
                        // Restore passes false, so background report failures are only logged.
                        if (showPayError) {
                            ToastUtils.showShort(ex.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        setDialogVisible(true);
                    }

                    @Override
                    public void onRequestEnd() {
                        setDialogVisible(false);
                    }
                });
    }

    /**
     * Acknowledged subscriptions are only reported. Unacknowledged ones need an order id first:
     * one is stored from the purchase flow, or else requested from the server, saved, and then
     * used for acknowledging and reporting.
     */
    private void handleSubscriptionPurchase(Purchase purchase, boolean showPayError) {
        if (purchase.isAcknowledged()) {
            AppLog.debug("BillingManager, ackSubs is Acknowledged  notify and return");
            // Only the first SKU of the purchase is sent as the subscription id.
            notifySubscription(purchase.getPurchaseToken(), purchase.getSkus().get(0), showPayError);
            return;
        }
        String orderId = CommonConfig.getInstance().getOrderId(purchase.getPurchaseToken());
        if (TextUtils.isEmpty(orderId)) {
            AppLog.debug("BillingManager, ackSubs orderId is null, fetch SubscriptionCreate");
            TreeMap<String, String> map = new TreeMap<>();
            map.put("accountId", AppConfig.getInstance().getAccountId());
            map.put("payChannel", "GooglePay");
            ApiHelper.newRequestBuilder()
                    .setUrl(ApiUrls.getSubscriptionCreateUrl())
                    .setParams(map)
                    .enqueue(new ObjectHttpCallback<SubscriptionVO>(SubscriptionVO.class) {
                        @Override
                        public void onFailure2(ApiResultException ex) {
                            // Only this one error code leads to invalid-session handling; other
                            // failures stop the chain silently, so the purchase stays
                            // unacknowledged.
                            if (TextUtils.equals(ex.getErrorCode(), "97041")) {
                                ApiHelper.handleInvalidSession(null);
                            }
                        }

                        @Override
                        public void onBodyParsed(SubscriptionVO body) {
                            // Saved before acknowledging so notifySubscription, which runs after
                            // the acknowledge, can read it.
                            CommonConfig.getInstance().saveOrderId(purchase.getPurchaseToken()
                                    , body.getOrderId());
                            // Here the order id from the server reply is used; it is not taken
                            // from the orderId field.
                            executeWhenReady(createAcknowledgeTask(purchase, body.getOrderId(), showPayError));
                        }
                    });
            return;
        }
        executeWhenReady(createAcknowledgeTask(purchase, orderId, showPayError));
    }

    /**
     * The dialog is shown as soon as the task is built, even if the task later waits for a
     * connection.
     */
    private Runnable createAcknowledgeTask(Purchase purchase, String orderId, boolean showPayError) {
        setDialogVisible(true);
        AcknowledgePurchaseResponseListener listener = billingResult
                -> onAcknowledgeFinished(purchase, showPayError, billingResult);
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        return () -> acknowledgePurchase(params, listener);
    }

    /**
     * The acknowledge call is not made when the client is null; the client is rebuilt instead.
     */
    private void acknowledgePurchase(AcknowledgePurchaseParams params,
                                     AcknowledgePurchaseResponseListener listener) {
        if (billingClient == null) {
            initBillingClient();
            return;
        }
        AppLog.info("BillingManager, ackSubs start acknowledgePurchase");
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Logs the response code under buy_sub_ack_failed on every completion and then reports the
     * subscription whatever the acknowledge result was.
     */
    private void onAcknowledgeFinished(Purchase purchase,
                                       boolean showPayError,
                                       BillingResult billingResult) {
        AppUtils.logOrderError("buy_sub_ack_failed", orderId
                , billingResult.getResponseCode() + "");
        AppLog.debug("BillingManager, ackSubs ack finish responseCode: "
                + billingResult.getResponseCode());
        notifySubscription(purchase.getPurchaseToken(), purchase.getSkus().get(0), showPayError);
    }

    /**
     * Reports a one-time purchase to the server when an order id is stored for its token; on
     * success the entry is removed and the item is consumed so it can be bought again.
     */
    private void notifyInApp(String purchaseToken, boolean showPayError) {
        String dctOrderId = CommonConfig.getInstance().getOrderId(purchaseToken);
        if (TextUtils.isEmpty(dctOrderId)) {
            AppLog.warn("BillingManager, notifyInApp orderId is null");
            setDialogVisible(false);
            return;
        }
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("purchaseToken", purchaseToken);
        map.put("orderId", dctOrderId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getGooglePayNotifyUrl())
                .setParams(map)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String updateInfo) {
                        AppLog.debug("BillingManager, notifyInApp onSuccess: " + updateInfo);
                        AppLog.debug("BillingManager, notifyInApp remove orderId");
                        CommonConfig.getInstance().removeOrderId(purchaseToken);
                        // Consumption comes only after the server has confirmed; if the report
                        // fails, the item stays owned, and a restore later reports it again.
                        consumePurchase(purchaseToken);
                        if (payListener != null) {
                            payListener.paySuccess(updateInfo);
                        }
                    }

                    @Override
                    public void onFailure2(ApiResultException ex) {
                        AppLog.error("BillingManager, notifyInApp onFailure: " + ex.getMessage());
                        // This also logs the orderId field, not dctOrderId.
                        AppUtils.logOrderError("buy_dct_notify_failed", orderId
                                , "msg: " + ex.getMessage() + " code: " + ex.getErrorCode());
                        if (showPayError) {
                            ToastUtils.showShort(ex.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        setDialogVisible(true);
                    }

                    @Override
                    public void onRequestEnd() {
                        setDialogVisible(false);
                    }
                });
    }

    /**
     * The params are built now and the consume waits until the client is ready.
     */
    private void consumePurchase(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        executeWhenReady(() -> consumeInApp(params));
    }

    /**
     * Consumption is skipped when the client is null; the client is rebuilt instead.
     */
    private void consumeInApp(ConsumeParams consumeParams) {
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            initBillingClient();
            return;
        }
        AppLog.info("BillingManager, consumeInApp start consume");
        billingClient.consumeAsync(consumeParams, BillingManager::onConsumeFinished);
    }

    /**
     * Static and only logs the result; a failed consume is not retried here.
     */
    private static void onConsumeFinished(BillingResult billingResult, String purchaseToken) {
        AppLog.info("BillingManager, consumeInApp finish consume: " + billingResult.getResponseCode());
    }

    /**
     * Runs on the UI thread and reads payListener when it runs, not when setDialogVisible checked
     * it.
     */
    private void dispatchShowDialog(boolean isShow) {
        payListener.showDialog(isShow);
    }
}
