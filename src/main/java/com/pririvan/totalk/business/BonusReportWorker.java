/*
 * Reports a scratch-card bonus id to the server as background work and keeps it in a pending list
 * until a report succeeds. start(bonusId, productId) first saves the bonus as pending in
 * CardBonusConfig, then enqueues a one-time job that carries only the id. doWork posts the id
 * through report() and removes the pending entry only when the post succeeds. The no-argument
 * start() enqueues one job for each id still pending, so reports that failed earlier or never ran
 * get another attempt.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.FormRequest;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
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
 * Input-data key under which start() stores the bonus id and doWork reads it back.
 */
public class BonusReportWorker extends Worker {
    private static final String TAG = "BonusReportWorker";
    private static final String BONUS_ID = "bonus_id";

    public BonusReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean report(String bonusId) {
        try {
            // A missing or empty id counts as reported, so doWork clears it from the pending list
            // instead of leaving it to be retried forever.
            if (TextUtils.isEmpty(bonusId)) {
                return true;
            }

            // 构建签名参数
            TreeMap<String, String> params = new TreeMap<>();
            params.put("bonusId", bonusId);

            // 签名
            TreeMap<String, String> secMap = ApiHelper.signParams(params);
            AppLog.debug(TAG + ", report secMap: " + secMap);

            // 构建请求body
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : secMap.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }

            String api = ApiUrls.getBonusReportUrl();
            FormRequest request = new FormRequest(api, params);
            Call call = ApiHelper.getHttpClient().newCall(request.buildRequest());
            // try-with-resources closes the response on every path. The result is true only for a
            // 2xx response that has a body, and the body text is only logged, not checked.
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                AppLog.debug(TAG + ", response code: " + response.code() + "  message: " + response.message());
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String responseBodyString = responseBody.string();
                        AppLog.debug(TAG + ", response body string: " + responseBodyString);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG + ", report error: " + e.getMessage());
        }

        return false;
    }

    public static void start(String bonusId, String productId) {
        // Both ids are required: if either is empty, nothing is saved and no job is enqueued.
        if (TextUtils.isEmpty(bonusId)) {
            AppLog.warn(TAG + ", bonusId=" + bonusId);
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            AppLog.warn(TAG + ", productId=" + productId);
            return;
        }

        // 保存上报未完成的红包
        CardBonusConfig.getInstance().savePendingBonus(bonusId, productId);

        Data inputData = new Data.Builder()
                .putString(BONUS_ID, bonusId)
                .build();

        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(BonusReportWorker.class)
                .addTag(TAG)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance()
                .enqueue(req)
                .getResult();
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String bonusId = inputData.getString(BONUS_ID);
        boolean reportSuccess = report(bonusId);
        AppLog.debug(TAG + ", report result: " + reportSuccess);
        // Returning failure does not make WorkManager retry this one-time job, so a failed id
        // stays pending until the no-argument start() runs again.
        if (reportSuccess) {
            CardBonusConfig.getInstance().removePendingBonus(bonusId);
        }

        AppUtils.logUserEvent(reportSuccess ? "scratch_bonus_report_success" : "scratch_bonus_report_failed");
        return reportSuccess ? Result.success() : Result.failure();
    }

    /**
     * Every call enqueues a fresh job for each pending id, whether or not a job for that id is
     * already queued. An empty list enqueues nothing.
     */
    public static void start() {
        List<String> ids = CardBonusConfig.getInstance().getPendingBonusIds();
        if (ids.isEmpty()) {
            return;
        }

        List<WorkRequest> requestList = new ArrayList<>(ids.size());
        for (String id: ids) {
            Data inputData = new Data.Builder()
                    .putString(BONUS_ID, id)
                    .build();
            requestList.add(new OneTimeWorkRequest.Builder(BonusReportWorker.class)
                    .addTag(TAG)
                    .setInputData(inputData)
                    .build());
        }

        WorkManager.getInstance()
                .enqueue(requestList);
    }
}
