/*
 * Base OkHttp callback that turns each outcome into a fixed lifecycle on the main thread: onStart
 * (called by the builders before enqueue), then onError or parseResponse, then onFinish. Transport
 * failures, non-2xx statuses and body read errors become a localized ApiException through
 * postError. Successful bodies go to handleResponse, which checks resultCode before handing the
 * JSON to the subclass. Every hop from OkHttp's worker thread goes through one main-looper
 * Handler, so hooks may touch views.
 */
package com.pririvan.totalk.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class BaseCallback implements Callback {

    /**
     * Shared by all instances; posting through it moves every hook off OkHttp's dispatcher
     * threads.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Used for string resources and as the parent of the 92001 dialog, which needs an activity
     * context.
     */
    Context mContext;

    BaseCallback(Context context) {
        this.mContext = context;
    }

    public void onStart() {

    }

    public void onError(ApiException err) {
    }

    public void onSuccess(String result) {
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Logger.warn("OkHttp3 ==>"+call.request().url() + " \n " + e);
        // UnknownHostException maps to net_error, SocketTimeoutException to net_timeout, and any
        // other IOException, including a cancelled call, to request_failed.
        if (e instanceof UnknownHostException) {
            postError(mContext.getString(R.string.net_error));
        } else if (e instanceof SocketTimeoutException) {
            postError(mContext.getString(R.string.net_timeout));
        } else {
            postError(mContext.getString(R.string.request_failed));
        }
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // isSuccessful means a status in 200..299; any other status is logged and the response
        // closed without reading the body.
        if (response.isSuccessful()) {
            try {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    Logger.debug("OkHttp3 ==>" + response.request().url() + " \n      responseBody is null");
                    // The empty string makes the JSON parse fail, so the caller still gets onError
                    // and then onFinish.
                    handleResponse("");
                } else {
                    // string() reads the whole body into memory and closes it, here on the worker
                    // thread rather than the main thread.
                    String result = responseBody.string();
                    Logger.debug("OkHttp3 ==>" + response.request().url() + " \n " + result);
                    handleResponse(result);
                }
            } catch (IOException e) {
                Logger.warn("IOException = " + e.getMessage());
                postError(mContext.getString(R.string.request_failed));
            }
        } else {
            Logger.warn(response.request().url() + "  " + response.code() +
                    "  " + response.message());
            response.close();
            postError(mContext.getString(R.string.request_failed));
        }
    }

    /**
     * Any exception from the JSON parse or from the subclass's parseResponse and its hooks becomes
     * a generic request_failed error, so a hook that throws after onSuccess is followed by
     * onError.
     */
    private void handleResponse(final String json) {

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    final JSONObject jsonObject = new JSONObject(json);
                    // getString throws when resultCode is absent, and that exception is reported
                    // through onError. For code 92001 a dialog replaces parseResponse, and onFinish is not
                    // called.
                    if (TextUtils.equals(jsonObject.getString("resultCode"),"92001")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.warning);
                        builder.setCancelable(false);
                        builder.setMessage(jsonObject.getString("resultMsg"));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so the OK button that opens
                                // login is the only way out.
                                LoginActivity.startLoginActivity();
                            }
                        });
                        builder.create().show();
                    }else{
                        parseResponse(json);
                        onFinish();
                    }
                }
                catch (Exception ex){
                    Logger.warn("Exception = " + ex.getMessage());
                    onError(new ApiException(mContext.getString(R.string.request_failed)));
                    onFinish();
                }
            }
        });
    }

    /**
     * Used for every failure before the body is parsed; onError and then onFinish both run on the
     * main thread.
     */
    private void postError(final String message) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(new ApiException(message));
                onFinish();
            }
        });
    }

    public void onFinish() {
    }

    /**
     * Subclasses read the body and call onSuccess or onError; onFinish runs after this returns
     * normally.
     */
    abstract void parseResponse(String json);
}
