/*
 * Reports scratched cards to the server through WorkManager. start(cardId, productId) stores the
 * card id in CardBonusConfig and queues one request for it. start() queues a request for every
 * card id still stored. Each worker sends its id with a blocking HTTP call and removes the stored
 * id only on success, so a failed report stays stored until start() runs again. The outcome is
 * also logged as a user event.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.FormRequest;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 上报刮卡行为的Worker
 */

public class ScratchReportWorker extends Worker {
    /**
     * Input-data key under which each work request carries one card id.
     */
    private static final String CARD_ID = "card_id";
    /**
     * Attached to every request, so the queued work can be queried or cancelled as one group.
     */
    private static final String TAG = "ScratchReportWorker";

    public ScratchReportWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Sends one card id with a blocking call on the worker's background thread. It returns true
     * for an empty id, since there is nothing to send, and for a 2xx response that has a body. A
     * non-2xx response, a missing body or any exception gives false.
     */
    private boolean report(String cardId) {
        try {
            if(TextUtils.isEmpty(cardId)) return true;

            TreeMap<String, String> map = new TreeMap<>();
            map.put("cardId",cardId);

            TreeMap<String, String> secMap = ApiHelper.signParams(map);
            AppLogger.debug("ScratchReportWorker, report secMap: " + secMap);

            FormBody.Builder paramsBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : secMap.entrySet()) {
                paramsBuilder.add(entry.getKey(), entry.getValue());
            }

            // FirebasePerfOkHttpClient.execute runs the call through the Firebase Performance
            // library, so the request is also measured.
            FormRequest request = new FormRequest(ApiUrls.getScratchedUrl(), map);
            Call call = ApiHelper.getHttpClient().newCall(request.buildRequest());
            // try-with-resources closes the response and its body on every path, including the
            // early return.
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                AppLogger.debug("ScratchReportWorker, response code: " + response.code());

                if (response.isSuccessful()) {
                    ResponseBody bodyIns = response.body();
                    if (null != bodyIns) {
                        // The body is read only for logging; its content does not affect the
                        // result.
                        String strResult = bodyIns.string();
                        AppLogger.debug("ScratchReportWorker, response body string: " + strResult);
                        return true;
                    }
                }
            }
        } catch (Exception err) {
            AppLogger.error("ScratchReportWorker, report error: " + err.getMessage());
        }
        return false;
    }

    /**
     * Both ids must be non-empty; otherwise the call is logged and nothing is stored or queued.
     */
    public static void start(String cardId, String productId) {
        if(TextUtils.isEmpty(cardId)){
            AppLogger.warn("ScratchReportWorker, cardId=" + cardId);
            return;
        }

        if(TextUtils.isEmpty(productId)){
            AppLogger.warn("ScratchReportWorker, productId=" + productId);
            return;
        }

        // The id is stored before the work is queued, so that start() can resend it if the report
        // fails.
        CardBonusConfig.getInstance().saveCardId(cardId,productId);

        Data inputData = new Data.Builder().putString(CARD_ID, cardId).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScratchReportWorker.class).addTag(TAG).setInputData(inputData).build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Queues one request per stored card id in a single enqueue call. For example, three ids left
     * by earlier failed reports give three independent requests. With nothing stored, nothing is
     * queued.
     */
    public static void start(){
        List<String> cardIds = CardBonusConfig.getInstance().getCardIds();
        if (cardIds.isEmpty()) {
            return;
        }

        List<OneTimeWorkRequest> list = new ArrayList<>(cardIds.size());

        for (String cardId : cardIds) {
            Data inputData = new Data.Builder().putString(CARD_ID, cardId).build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScratchReportWorker.class).addTag(TAG).setInputData(inputData).build();
            list.add(request);
        }

        WorkManager.getInstance().enqueue(list);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The value read here is the card id stored under CARD_ID.
        String productId = getInputData().getString(CARD_ID);
        boolean deliverSuccess = report(productId);
        AppLogger.debug("ScratchReportWorker, report result: " + deliverSuccess);

        // Only a successful report clears the stored id; a failure leaves it for the next call to
        // start().
        if(deliverSuccess){
            CardBonusConfig.getInstance().removeCardId(productId);
        }

        String eventType = deliverSuccess ? "scratch_card_report_success" : "scratch_card_report_failed";
        AppUtils.logUserEvent(eventType);

        // Result.failure() ends this work without a WorkManager retry, so resending depends on
        // start() being called again.
        return deliverSuccess ? Result.success() : Result.failure();
    }
}
