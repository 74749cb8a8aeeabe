/*
 * Sends one install-activation report with the account id, install source, advertising id, app
 * version, installer and device, and repeats it every 15 minutes until one attempt succeeds.
 * start() logs a first-active analytics event and captures the account id and the referrer's utm
 * source into the job's input data. It then enqueues a periodic job tagged TAG. Each doWork builds
 * a fresh JSON payload and posts it as a single form field. A successful response cancels all work
 * with the tag, which ends the reporting. A failed attempt leaves the periodic job to run again
 * next period.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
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

public class FaReportWorker extends Worker {
    private static final String TAG = "FaReportWorker";
    private static final String UTM_SOURCE = "utm_source";
    private static final String ACCOUNT_ID = "account_id";

    public FaReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
    }

    private String getPayload() {
        Context context = getApplicationContext();
        // The source is chosen by channel. "transsion" is sent as is, "totalk" becomes
        // "totalk_web", and any other channel falls back to the referrer value saved by start().
        // For example, channel "totalk" gives "totalk_web".
        String utmSource = TkMobUtils.getChannel();
        if (!"transsion".equals(utmSource)) {
            if ("totalk".equals(utmSource)) {
                utmSource = utmSource + "_web";
            } else {
                utmSource = getInputData().getString(UTM_SOURCE);
            }
        }
        String accountId = getInputData().getString(ACCOUNT_ID);
        String advertisingId = AppUtils.getAdvertisingId(context);
        AppLog.debug("FaReport, get accountId: " + accountId);
        AppLog.debug("FaReport, get utmSource: " + utmSource);
        AppLog.debug("FaReport, get advertisingId: " + advertisingId);
        JSONObject jo = new JSONObject();
        try {
            jo.put("accountId", accountId);
            jo.put("utmSource", utmSource);
            jo.put("advertisingId", advertisingId);
            // The values are read on each run, so a retry 15 minutes later reports the current
            // time and advertising id, not those from the first attempt.
            jo.put("clientTime", System.currentTimeMillis());
            jo.put("platform", "android");
            jo.put("ver", AppUtils.getVersionName(context));
            jo.put("installerName", AppUtils.getInstallerName(context));
            jo.put("deviceInfo", Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            // If a put throws, the fields added before it are still sent.
            AppLog.error("FaReport, getPayload error: " + e);
        }

        return jo.toString();
    }

    public static void start() {
        CommonConfig commonConfig = CommonConfig.getInstance();
        String referrer = commonConfig.getReferrer();
        String utmSource = ReferrerUtils.getUtmSource(referrer);
        // The account id is captured once, when the job is enqueued. Later runs keep sending this
        // value even if the stored account changes.
        String accountId = AppConfig.getInstance().getAccountId();

        AppLog.debug("FaReport, start(), referrer: " + referrer);
        AppLog.debug("FaReport, start(), utmSource: " + utmSource);
        AppLog.debug("FaReport, start(), accountId: " + accountId);

        // 首次激活
        AppUtils.logEventWithSource("googlePlay_first_active", utmSource);

        Data inputData = new Data.Builder()
                .putString(ACCOUNT_ID, accountId)
                .putString(UTM_SOURCE, utmSource)
                .build();

        // 15min发送一次请求
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FaReportWorker.class, 15, TimeUnit.MINUTES)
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
            AppLog.debug("FaReport, payload: " + payload);

            FormBody reqBody = new FormBody.Builder()
                    .add("payload", payload)
                    .build();
            String api = ApiUrls.getFaReportUrl();
            Request request = new Request.Builder()
                    .url(api)
                    .post(reqBody)
                    .build();
            Call call = ApiHelper.getHttpClient().newCall(request);

            Response response = FirebasePerfOkHttpClient.execute(call);
            AppLog.debug("FaReport, response: " + response);
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseBodyString = responseBody.string();
                    AppLog.debug("FaReport, response body string: " + responseBodyString);
                    // Cancelling by tag also stops this periodic job, so no further reports are
                    // sent after the first success.
                    cancelWork();
                    AppLog.debug("FaReport success, cancelWork");
                    return Result.success();
                }
            }
            response.close();
        } catch (Exception e) {
            AppLog.error("FaReport, doWork error: " + e.getMessage());
        }

        AppLog.debug("FaReport, doWork failure");
        // For periodic work, failure does not stop the schedule, so the report is attempted again
        // in the next period.
        return Result.failure();
    }
}
