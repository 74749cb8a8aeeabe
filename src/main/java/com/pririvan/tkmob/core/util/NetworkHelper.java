/*
 * Networking helpers built on one shared OkHttpClient with 15-second connect, read and write
 * timeouts. fetchConnector sends an asynchronous GET to the URL from AdSdkConfig.getFetchUrl and
 * unwraps a ResultVO envelope, whose result string is itself JSON for a FetchConnectorVO. It then
 * reports either the connector address or a failure text through FetchCallback. isWifiConnected
 * checks the active network type using the provider's Context.
 */
package com.pririvan.tkmob.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.vo.FetchConnectorVO;
import com.pririvan.totalk.vo.ResultVO;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkHelper {

    /**
     * One client is reused for every request, so its connection pool and dispatcher threads are
     * shared.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)// write timeout
            .retryOnConnectionFailure(true) // 自动重试
            .build();

    /**
     * The callbacks run on an OkHttp dispatcher thread, not on the main thread.
     */
    public static void fetchConnector(final FetchCallback callback) {
        // The start time feeds the duration that is logged on success.
        final long startTime = System.currentTimeMillis();

        String fetchUrl = AdSdkConfig.getFetchUrl();

        enqueueRequest(fetchUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a status outside 200–299 the response is closed before reporting; a 503, for
                // example, gives "response code=503".
                if (!response.isSuccessful()) {
                    callback.onFailure("response code=" + response.code());
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    callback.onFailure("response body is null");
                    return;
                }
                ResultVO resultVO;
                try {
                    // body.string() reads and closes the whole body, and an IOException while
                    // reading becomes a failure carrying its message.
                    resultVO = TkMobUtils.jsonToObject(body.string(), ResultVO.class);
                } catch (IOException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                if (resultVO == null) {
                    callback.onFailure("parse ResultVO is null");
                    return;
                }
                // A parsed envelope can still signal failure at the application level, and its
                // toString goes into the failure text.
                if (!resultVO.isSuccess()) {
                    callback.onFailure("ResultVO: " + resultVO);
                    return;
                }

                // The envelope's result is a JSON string, parsed a second time here.
                FetchConnectorVO fetchConnectorVO = TkMobUtils.jsonToObject(resultVO.getResult(), FetchConnectorVO.class);
                if (fetchConnectorVO == null) {
                    callback.onFailure("parse FetchConnectorVO is null");
                    return;
                }

                final long endTime = System.currentTimeMillis();
                Logger.debug("fetchConnector duration: " + (endTime - startTime));
                Logger.debug("fetchConnector resultVO: " + resultVO);

                callback.onSuccess(fetchConnectorVO.getAddress());
            }
        });
    }

    public static void enqueueRequest(String url, Callback callback) {
        final Request request = new Request.Builder().url(url).build();

        Call call = httpClient.newCall(request);
        // Enqueueing through FirebasePerfOkHttpClient instead of call.enqueue lets Firebase
        // Performance record the request's timing.
        FirebasePerfOkHttpClient.enqueue(call, callback);
    }

    public static boolean isWifiConnected() {
        // Without the provider's Context, Wi-Fi is reported as absent.
        if (TkMobProvider.get() == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) TkMobProvider.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which also yields false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public interface FetchCallback {
        void onSuccess(String connectorAddress);

        void onFailure(String error);
    }
}
