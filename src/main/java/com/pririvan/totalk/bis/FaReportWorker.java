/*
 * Sends the referrer's utm source and the account id once to a report URL in the background.
 * enqueue() copies both into WorkManager input data and schedules a periodic request tagged TAG.
 * Each doWork() run builds a JSON payload from that data plus the advertising id and app and
 * device details, then posts it as a form field. The first run that gets a successful reply with a
 * body cancels all work with TAG, which ends the schedule.
 */
package com.pririvan.totalk.bis;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.pririvan.totalk.core.UserManager;
import com.pririvan.totalk.core.ApiConfig;
import com.pririvan.totalk.net.HttpClient;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.UtmParser;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class FaReportWorker extends Worker {

    private static final String TAG = "FaReportWorker";

    private static final String KEY_UTM_SOURCE = "utm_source";
    private static final String KEY_ACCOUNT_ID = "account_id";

    public FaReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue() {
        final String referrer = UserManager.getInstance().getReferrer();
        final String utmSource = UtmParser.parseUtmSource(referrer);
        final String accountId = UserManager.getInstance().getAccountId();
        Logger.d("FaReport, start(), referrer: " + referrer);
        Logger.d("FaReport, start(), utmSource: " + utmSource);
        Logger.d("FaReport, start(), accountId: " + accountId);
        // These values are fixed when the request is built, so runs that are already scheduled do
        // not see a later change to the account id or referrer.
        final Data inputData = new Data.Builder()
                .putString(KEY_ACCOUNT_ID, accountId)
                .putString(KEY_UTM_SOURCE, utmSource)
                .build();
        // 30 * 30 is 900 seconds, or 15 minutes, the shortest period WorkManager accepts for
        // periodic work. Plain enqueue() is used, so each call adds another request, and because
        // they all carry TAG, cancelWork() removes every one of them.
        final PeriodicWorkRequest requestFaReport = new PeriodicWorkRequest
                .Builder(FaReportWorker.class, 30 * 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance().enqueue(requestFaReport);
    }

    private void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
    }

    private String buildPayload() {
        final Context ctx = this.getApplicationContext();
        final String accountId = getInputData().getString(KEY_ACCOUNT_ID);
        final String utmSource = getInputData().getString(KEY_UTM_SOURCE);
        final String advertisingId = AppUtils.getAdvertisingId(ctx);
        Logger.d("FaReport, get accountId: " + accountId);
        Logger.d("FaReport, get utmSource: " + utmSource);
        Logger.d("FaReport, get advertisingId: " + advertisingId);
        // Android's JSONObject.put removes the key when the value is null, so a missing account
        // id, utm source or advertising id just leaves that field out. If a put throws, the catch
        // still returns the keys added before it.
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("accountId", accountId);
            jResult.put("utmSource", utmSource);
            jResult.put("advertisingId", advertisingId);
            jResult.put("clientTime", System.currentTimeMillis());
            jResult.put("platform", "android");
            jResult.put("ver", AppUtils.getAppVersion(ctx));
            jResult.put("installerName", AppUtils.getInstallerName(ctx));
            // For manufacturer Acme, model X1 and SDK level 33 this gives "Acme X1 (API 33)".
            jResult.put("deviceInfo", Build.MANUFACTURER + " "
                    + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            Logger.e("FaReport, getPayload error: " + e);
        }
        return jResult.toString();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            final String payload = buildPayload();
            Logger.d("FaReport, payload: " + payload);
            final FormBody formBody = new FormBody.Builder()
                    .add("payload", payload)
                    .build();
            final Request request = new Request.Builder()
                    .url(ApiConfig.getFaReportUrl())
                    .post(formBody)
                    .build();
            // The blocking execute() is allowed here because Worker.doWork() runs on a background
            // thread.
            final Response response = HttpClient
                    .getClient()
                    .newCall(request)
                    .execute();
            Logger.d("FaReport, response: " + response);
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads the whole body and closes it, so this path needs no close of
                    // its own.
                    Logger.d("FaReport, response body string: " + responseBody.string());
                    cancelWork();
                    Logger.d("FaReport success, cancelWork");
                    return Result.success();
                }
            }
            response.close();
        } catch (Exception e) {
            Logger.e("FaReport, doWork error: " + e.getMessage());
        }
        Logger.d("FaReport, doWork failure");
        // Reached on a non-2xx reply, a missing body or any exception. failure() asks for no
        // backoff retry, and the tagged work stays scheduled because cancelWork() was not called.
        return Result.failure();
    }
}
