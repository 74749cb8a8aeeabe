/*
 * OkHttp callback base that turns network outcomes into calls on the main thread. OkHttp runs
 * onFailure and onResponse off the main thread, and each outcome is posted through one shared
 * main-looper Handler: to handleResponse with the body text, or to handleErrorMessage with a
 * localized message. handleResponse shows a blocking dialog for two server result codes, and
 * otherwise hands the text to the subclass's parseResult and then calls onRequestEnd. Subclasses
 * override the empty hooks; HttpRequest calls onStart before the call is queued.
 */
package com.pririvan.totalk.http;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ToastUtils;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class BaseHttpCallback implements Callback {

    /**
     * Static and bound to the main looper, so every instance posts its results to the UI thread,
     * where dialogs can be shown and hooks can touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Matches the dialog click-listener signature; both arguments are ignored.
     */
    private static void openLoginScreen(DialogInterface dialog, int which) {
        LoginActivity.startLoginActivity();
    }

    public void onStart() {

    }

    public void onRequestEnd() {

    }

    /**
     * Receives the raw body on the main thread; if this throws, handleResponse catches it and
     * reports a request failure.
     */
    public abstract void parseResult(String result);

    public void onSuccess(String result) {

    }

    public void onFailure2(ApiResultException apiException) {

    }

    /**
     * Every failure with a message reaches the callback here; by default it goes on to onFailure2.
     */
    public void onFailure(ApiResultException apiException) {
        onFailure2(apiException);
    }

    private void postSuccess(final String result) {
        mainHandler.post(() -> handleResponse(result));
    }

    private void postFailure(final String result) {
        mainHandler.post(() -> handleErrorMessage(result));
    }

    /**
     * The exception gets the default code "-1", and onRequestEnd follows the failure.
     */
    private void handleErrorMessage(String message) {
        onFailure(new ApiResultException(message));
        onRequestEnd();
    }

    /**
     * Tries the market: URI first and then the web store page for the same package; a null from
     * resolveActivity means no installed app handles the intent.
     */
    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String pkgName = App.instance().getPackageName();
        intent.setData(Uri.parse("market://details?id=" + pkgName));
        if (intent.resolveActivity(App.instance().getPackageManager()) != null) {
            startActivityLogged(App.instance(), intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + pkgName));
            if (intent.resolveActivity(App.instance().getPackageManager()) != null) {
                startActivityLogged(App.instance(), intent);
            } else {
                AppLogger.error("Not find google market or browser.");
            }
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
        AppLogger.warn("OkHttp3 ==>" + call.request().url() + " \n " + e);

        // UnknownHostException and SocketTimeoutException get their own messages; any other
        // IOException maps to the generic request_failed text.
        if (e instanceof UnknownHostException) {
            postFailure(App.instance().getString(R.string.net_error));
            return;
        } else if (e instanceof SocketTimeoutException) {
            postFailure(App.instance().getString(R.string.net_timeout));
            return;
        }
        postFailure(App.instance().getString(R.string.request_failed));
    }

    @Override
    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        // isSuccessful holds for status codes 200 through 299; any other code skips the body and
        // fails with request_failed.
        if (response.isSuccessful()) {
            try {
                ResponseBody responseBody = response.body();

                if (responseBody == null) {
                    AppLogger.debug("OkHttp3 ==>" + response.request().url() + " \n responseBody is null");
                    // A missing body counts as success with an empty string, which has no
                    // resultCode and so goes straight to parseResult.
                    postSuccess("");
                } else {
                    // string() reads the whole body and closes it; an IOException while reading
                    // becomes a failure in the catch below.
                    String rep = responseBody.string();
                    AppLogger.debug("OkHttp3 ==>" + response.request().url() + " \n " + rep);
                    postSuccess(rep);
                }
            } catch (IOException e) {
                AppLogger.warn("BaseHttpCallback, IOException = " + e.getMessage());
                postFailure(App.instance().getString(R.string.request_failed));
            }
        } else {
            AppLogger.warn("OkHttp3 onResponse==>" + response.request().url() + "  " + response.toString());
            AppLogger.warn("OkHttp3 onResponse==>" + call.request().headers());
            ResponseBody errorBody = response.body();
            // The unread error body is closed so its connection can be released.
            if (errorBody != null) {
                errorBody.close();
            }
            postFailure(App.instance().getString(R.string.request_failed));
        }
    }

    private void onUpdateClick(DialogInterface dialog, int which) {
        openMarketPage();
    }

    /**
     * Runs on the main thread. The contains check skips JSON parsing for bodies without
     * resultCode; when the text has it but is not valid JSON, or the field is missing, getString
     * throws and the catch posts a request failure.
     */
    private void handleResponse(String result) {
        try {
            if (result.contains("resultCode")) {
                JSONObject jo = new JSONObject(result);
                String resultCode = jo.getString("resultCode");

                // For "92001" with an activity on top: clears local data, sets the lock flag (after
                // the clearing, which resets it), shows a non-cancelable dialog whose OK opens
                // login, then reports the failure. With no top activity, this falls through to
                // parseResult.
                if (TextUtils.equals(resultCode, "92001") && AppLifecycleManager.getInstance().getTopActivity() != null) {
                    LoginActivity.clearAllData();
                    LauncherActivity.sIsHasLock = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppLifecycleManager.getInstance().getTopActivity());
                    builder.setTitle(R.string.warning);
                    builder.setCancelable(false);
                    builder.setMessage(jo.getString("resultMsg"));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> openLoginScreen(dialog, which));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // The exception carries the server's code, so onFailure overrides can tell
                    // this case apart from network errors, which carry "-1".
                    onFailure(new ApiResultException(resultCode, jo.getString("resultMsg")));
                    onRequestEnd();
                    return;
                }

                // Unlike the branch above, the lock flag is set even with no activity on top; then
                // only a short toast shows the message, and neither onFailure nor onRequestEnd is
                // called.
                if (TextUtils.equals(resultCode, "95019")) {
                    //update APP
                    LauncherActivity.sIsHasLock = true;
                    if (AppLifecycleManager.getInstance().getTopActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppLifecycleManager.getInstance().getTopActivity());
                        builder.setTitle(R.string.tip);
                        builder.setMessage(jo.getString("resultMsg"));
                        builder.setCancelable(false);
                        // The update button opens the store page for this package through
                        // openMarketPage.
                        builder.setPositiveButton(R.string.update, (dialog, which) -> onUpdateClick(dialog, which));
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        onFailure(new ApiResultException(resultCode, jo.getString("resultMsg")));
                        onRequestEnd();
                    } else {
                        ToastUtils.showShort(jo.getString("resultMsg"));
                    }
                    return;
                }
            }

            // Reached for bodies without resultCode and for every other result code, including
            // error codes that the subclass's parseResult reports itself.
            parseResult(result);
            onRequestEnd();
        } catch (Exception e) {
            AppLogger.warn("BaseHttpCallback, Exception = " + e.getMessage() + " result: " + result);
            // The failure is posted again, so it arrives in a later main-thread message;
            // exceptions from parseResult and from onRequestEnd both end up here.
            postFailure(App.instance().getString(R.string.request_failed));
        }
    }

    /**
     * Logs the call and starts the activity from the application context.
     */
    public static void startActivityLogged(Application application, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        // A null intent is logged above but never started.
        if (intent == null) {
            return;
        }
        application.startActivity(intent);
    }
}
