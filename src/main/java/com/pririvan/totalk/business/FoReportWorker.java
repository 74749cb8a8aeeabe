/*
 * Sends one first-open report with the install source from the referrer, advertising id, app
 * version, installer and device, and repeats it every 15 minutes until one attempt succeeds.
 * start() logs a first-open analytics event, saves the referrer's utm source as input data and
 * enqueues a periodic job tagged TAG. Each doWork posts a freshly built JSON payload as a single
 * form field and, on success, cancels all work with the tag. Unlike the activation report, the
 * payload carries no account id, and the source is always the referrer value.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.ReferrerUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class FoReportWorker extends Worker {
    private static final String TAG = "FoReportWorker";
    private static final String UTM_SOURCE = "utm_source";

    public FoReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
    }

    private String getPayload() {
        Context context = getApplicationContext();
        // The value saved by start() is used as is: the channel is not consulted, so a referrer
        // without a utm source gives no value here.
        String utmSource = getInputData().getString(UTM_SOURCE);
        String advertisingId = AppUtils.getAdvertisingId(context);
        Log.i("FoReport", "get utmSource: " + utmSource);
        Log.i("FoReport", "get advertisingId: " + advertisingId);
        JSONObject jo = new JSONObject();
        try {
            jo.put("utmSource", utmSource);
            jo.put("advertisingId", advertisingId);
            // Rebuilt on every run, so each retry carries the current time and advertising id.
            jo.put("clientTime", System.currentTimeMillis());
            jo.put("platform", "android");
            jo.put("ver", AppUtils.getVersionName(context));
            jo.put("installerName", AppUtils.getInstallerName(context));
            jo.put("deviceInfo", Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            // An exception here still returns the fields put before it.
            AppLog.error("FoReport, getPayload error: " + e);
        }

        return jo.toString();
    }

    public static void start() {
        CommonConfig commonConfig = CommonConfig.getInstance();
        String referrer = commonConfig.getReferrer();
        String utmSource = ReferrerUtils.getUtmSource(referrer);

        AppLog.debug("FoReport, start(), referrer: " + referrer);
        AppLog.debug("FoReport, start(), utmSource: " + utmSource);

        // 首次打开应用
        AppUtils.logEventWithSource("googlePlay_first_open", utmSource);

        Data inputData = new Data.Builder()
                .putString(UTM_SOURCE, utmSource)
                .build();

        // 15min发送一次请求
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FoReportWorker.class, 15, TimeUnit.MINUTES)
                .addTag(TAG)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance()
                .enqueue(req);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String payload = getPayload();
            Log.i("FoReport", "payload: " + payload);

            FormBody reqBody = new FormBody.Builder()
                    .add("payload", payload)
                    .build();
            String api = ApiUrls.getFoReportUrl();
            Request request = new Request.Builder()
                    .url(api)
                    .post(reqBody)
                    .build();
            Call call = ApiHelper.getHttpClient().newCall(request);

            Response response = FirebasePerfOkHttpClient.execute(call);
            Log.i("FoReport", "response: " + response);
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseBodyString = responseBody.string();
                    Log.i("FoReport", "response body string: " + responseBodyString);
                    // Cancelling by tag ends this periodic job too, so the first successful report
                    // is the last.
                    cancelWork();
                    Log.i("FoReport", "doWork success, cancelWork");
                    return Result.success();
                }
            }
            response.close();
        } catch (Exception e) {
            AppLog.error("FoReport, doWork error: " + e.getMessage());
        }

        Log.i("FoReport", "doWork failure");
        // Periodic work keeps its schedule after failure, so the next period retries the post.
        return Result.failure();
    }
}
