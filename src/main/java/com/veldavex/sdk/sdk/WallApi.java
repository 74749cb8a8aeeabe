/*
 * Sends the wall's server requests and reports the results back to OfferWall.getInstance(). A
 * lazily created shared instance holds the request objects. requestMonetization picks credentials,
 * and sendMonetization turns the reply into INIT_SUCCESS, INIT_FAIL or a MONETIZATION_TOOL_ERR
 * error state. requestBalance keeps the last wall balance and a send timestamp, and every tool
 * shares that timestamp, so repeat calls within an hour are answered without a request.
 * requestSurveys and requestOffers share one SurveyRequest and only log errors.
 */
package com.veldavex.sdk.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.WindowManager;

import com.veldavex.sdk.VeldaVexSdk;
import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.VeldaVexException;
import com.veldavex.sdk.model.enums.MonetizationTool;
import com.veldavex.sdk.server.rest.BalanceRequest;
import com.veldavex.sdk.server.rest.MonetizationRequest;
import com.veldavex.sdk.server.rest.OfferRequest;
import com.veldavex.sdk.server.rest.SurveyRequest;

public class WallApi {
    private static WallApi instance;
    private ProgressDialog progressDialog;
    private OfferRequest offerRequest;
    private SurveyRequest surveyRequest;
    private MonetizationRequest monetizationRequest;
    private BalanceRequest balanceRequest;
    /**
     * Seconds since the epoch when the last balance request was sent. It starts at 0, so the first
     * call always sends a request.
     */
    private long lastCreditTime;

    public WallApi() {
    }

    public static WallApi getInstance() {
        if (instance == null) {
            instance = new WallApi();
        }
        return instance;
    }

    /**
     * A failure thrown by request() is printed and, for SDK_WALL, reported as INIT_FAIL.
     * Failure and success for SURVEYS are ignored.
     */
    private void sendMonetization(String appId, String appSecretKey, final MonetizationTool monetizationTool) {
        // monetizationRequest must already exist, and requestMonetization creates it before
        // calling here.
        try {
            monetizationRequest.request(appId, appSecretKey, monetizationTool, new MonetizationRequest.MonetizationListener() {

                @Override
                public void onError(VeldaVexException e) {
                    switch (monetizationTool) {
                        case SDK_WALL:
                            if (e.getMessage().contains("Wrong monetization tool")) {
                                // A wrong-tool reply tells the listener nothing. It only sets the
                                // error state, so the next openWall passes its error message.
                                OfferWall.getInstance().setErrorState(OfferWall.ErrorType.MONETIZATION_TOOL_ERR);
                            }else{
                                OfferWall.getInstance().notifyError(OfferWall.WallEvent.INIT_FAIL, e.getMessage());
                            }
                            break;
                        case SURVEYS:

                            break;
                    }
                }

                @Override
                public void onSuccess(String str) {
                    switch (monetizationTool) {
                        case SDK_WALL:
                            // Reaches the listener as onStop through dispatchEvent.
                            OfferWall.getInstance().notifyEvent(OfferWall.WallEvent.INIT_SUCCESS);
                            break;
                        case SURVEYS:

                            break;
                    }
                }
            });
        } catch (VeldaVexException e) {
            e.printStackTrace();
            if (monetizationTool == MonetizationTool.SDK_WALL) {
                OfferWall.getInstance().notifyError(OfferWall.WallEvent.INIT_FAIL, e.getMessage());
            }
        }
    }

    /**
     * Cached from the last SDK_WALL onBalance: creditAmount holds balanceCurrency and
     * currencyAmount holds balanceAmount. The cache branch passes them as (currencyAmount,
     * creditAmount), the same order as a fresh report. Both are 0 before any balance arrives.
     */
    double creditAmount = 0;
    double currencyAmount = 0;

    /**
     * The comparison includes the boundary: after a send at T, a call at T+3600 gets the cache,
     * while one at T+3601 sends a new request.
     */
    protected void requestBalance(final MonetizationTool wallMonetizationTool) {
        long current_timestamp = System.currentTimeMillis() / 1000;
        // within an hour of the last request the cached balance is reported
        if (current_timestamp - lastCreditTime <= 3600) {
            OfferWall.getInstance().notifyCredit(OfferWall.WallEvent.AD_CREDITED, currencyAmount, creditAmount);
        } else {
            // Stamped when the request is sent, not when it answers. Calls within the next hour
            // therefore report the cache while this request is pending, and that cache is still 0
            // before any onBalance. A failed request clears the stamp so the next call retries.
            lastCreditTime = current_timestamp;
            // get balance (credits amount)
            try {
                // Created once and reused for every later balance request.
                if (balanceRequest == null) {
                    balanceRequest = new BalanceRequest();
                }
                balanceRequest.request(new BalanceRequest.BalanceListener() {

                    @Override
                    public void onError(VeldaVexException e) {
                        e.printStackTrace();
                        lastCreditTime = 0;
                    }

                    @Override
                    public void onBalance(double balanceAmount, double balanceCurrency) {
                        // For any other tool the reply is dropped: it is neither cached nor
                        // reported.
                        if (wallMonetizationTool == MonetizationTool.SDK_WALL) {
                            currencyAmount = balanceAmount;
                            creditAmount = balanceCurrency;
                            OfferWall.getInstance().notifyCredit(OfferWall.WallEvent.AD_CREDITED, balanceAmount, balanceCurrency);
                        }
                    }
                }, wallMonetizationTool);
            } catch (VeldaVexException e) {
                // Unlike onError, an exception thrown here keeps the new stamp, so calls in the
                // next hour report the cached values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only SDK_WALL reads credentials from VeldaVexSdk. SURVEYS and any other tool send both as
     * null.
     */
    protected void requestMonetization(MonetizationTool monetizationTool) {
        if (monetizationRequest == null) {
            monetizationRequest = new MonetizationRequest();
        }
        String appId = null;
        String appSecretKey = null;

        switch (monetizationTool) {
            case SDK_WALL:
                appId = VeldaVexSdk.getInstance().getAppId();
                appSecretKey = VeldaVexSdk.getInstance().getSecretKey();
                break;
            case SURVEYS:
                break;
        }
        sendMonetization(appId, appSecretKey, monetizationTool);
    }

    public void requestSurveys(MonetizationTool wallMonetizationTool, String appId, String appSecretKey) {
        if (surveyRequest == null) {
            surveyRequest = new SurveyRequest();
        }
        // An empty currency is passed. Success is ignored and errors are only logged at verbose
        // level.
        surveyRequest.request(wallMonetizationTool, appId, appSecretKey, "", new SurveyRequest.SurveyListener() {
            @Override
            public void onError(VeldaVexException e) {
                Log.v("error", "error: " + e.getMessage());
            }

            @Override
            public void onSuccess() {

            }


        });
    }

    public void requestOffers(MonetizationTool wallMonetizationTool, String appId, String appSecretKey, String currency) {
        if (surveyRequest == null) {
            surveyRequest = new SurveyRequest();
        }
        // Same request as requestSurveys, with the caller's currency in place of the empty string,
        // through the same shared SurveyRequest.
        surveyRequest.request(wallMonetizationTool, appId, appSecretKey, currency, new SurveyRequest.SurveyListener() {
            @Override
            public void onError(VeldaVexException e) {
                Log.v("error", "error: " + e.getMessage());
            }

            @Override
            public void onSuccess() {

            }


        });
    }

    public void showProgress(Activity activity) {
        // Each call makes a new dialog and replaces the stored reference.
        progressDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            if (progressDialog != null)
                progressDialog.dismiss();
            Log.v("error", "error: " + e.getMessage());
        }
    }


}
