/*
 * Sends one background report of the referrer's utm source together with the advertising id, app
 * version, installer and device details. enqueue() stores only the utm source in WorkManager input
 * data and schedules a periodic request under TAG. Each doWork() run builds the JSON payload and
 * posts it as the form field "payload". A successful reply with a body cancels all work with TAG
 * and ends the schedule; every other outcome returns failure and leaves the schedule running.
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

public class FoReportWorker extends Worker {

    private static final String TAG = "FoReportWorker";

    private static final String KEY_UTM_SOURCE = "utm_source";

    public FoReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue() {
        final String referrer = UserManager.getInstance().getReferrer();
        final String utmSource = UtmParser.parseUtmSource(referrer);
        Logger.d("FoReport, start(), referrer: " + referrer);
        Logger.d("FoReport, start(), utmSource: " + utmSource);
        final Data inputData = new Data.Builder()
                .putString(KEY_UTM_SOURCE, utmSource)
                .build();
        // 900 seconds (30 * 30) is 15 minutes, WorkManager's minimum periodic interval. Repeated
        // enqueue() calls add separate requests that all share TAG.
        final PeriodicWorkRequest requestFaReport = new PeriodicWorkRequest
                .Builder(FoReportWorker.class, 30 * 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance().enqueue(requestFaReport);
    }

    private void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
    }

    /**
     * Runs inside doWork(), so the utm source comes from the input data saved at enqueue time, not
     * from the current referrer.
     */
    private String buildPayload() {
        final Context ctx = this.getApplicationContext();
        final String utmSource = getInputData().getString(KEY_UTM_SOURCE);
        final String advertisingId = AppUtils.getAdvertisingId(ctx);
        Logger.d("FoReport, get utmSource: " + utmSource);
        Logger.d("FoReport, get advertisingId: " + advertisingId);
        // put() drops any key whose value is null, such as an unavailable advertising id. If a put
        // throws, the result still holds the keys added so far.
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("utmSource", utmSource);
            jResult.put("advertisingId", advertisingId);
            // Epoch milliseconds from the device clock at send time, not at enqueue time.
            jResult.put("clientTime", System.currentTimeMillis());
            jResult.put("platform", "android");
            jResult.put("ver", AppUtils.getAppVersion(ctx));
            jResult.put("installerName", AppUtils.getInstallerName(ctx));
            jResult.put("deviceInfo", Build.MANUFACTURER + " "
                    + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            Logger.e("FoReport, getPayload error: " + e);
        }
        return jResult.toString();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            final String payload = buildPayload();
            Logger.d("FoReport, payload: " + payload);
            final FormBody formBody = new FormBody.Builder()
                    .add("payload", payload)
                    .build();
            final Request request = new Request.Builder()
                    .url(ApiConfig.getFoReportUrl())
                    .post(formBody)
                    .build();
            // This blocking call is allowed because doWork() already runs off the main thread; a
            // network error throws into the catch below.
            final Response response = HttpClient
                    .getClient()
                    .newCall(request)
                    .execute();
            Logger.d("FoReport, response: " + response);
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    Logger.d("FoReport, response body string: " + responseBody.string());
                    cancelWork();
                    Logger.d("FoReport, doWork success, cancelWork");
                    return Result.success();
                }
            }
            // Releases the connection when the body was not consumed. On the success path string()
            // closes the body itself.
            final ResponseBody unreadBody = response.body();
            if (unreadBody != null) {
                unreadBody.close();
            }
        } catch (Exception e) {
            Logger.e("FoReport, doWork error: " + e.getMessage());
        }
        Logger.d("FoReport, doWork failure");
        return Result.failure();
    }
}
