/*
 * Entry points for the app's HTTP calls, plus a few helpers built on them. A caller gets a
 * GetBuilder or PostBuilder, sets a URL and params (securityPost signs them first), and execute
 * runs the request on the one shared OkHttpClient. Responses come back through BaseCallback
 * subclasses, whose hooks run on the main thread. checkUpdateIfNeeded, submitSignature and
 * postWithResult follow that path with their own callbacks. openWebView packs account, device and
 * language values into an intent for WebActivity, and the remaining helpers check for a tunnel
 * interface and load the verification-code image with Picasso.
 */
package com.pririvan.totalk.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DeviceIdManager;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.ui.other.WebActivity;
import com.pririvan.totalk.vo.CheckUpdateVO;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Api {

    /**
     * Holder idiom: the client is built the first time getHttpClient touches this class, and JVM
     * class initialization makes that happen once even across threads, so every request shares one
     * connection pool and the 15-second connect, read and write timeouts.
     */
    private static class HttpClientHolder {
        private static OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient getHttpClient() {
        return HttpClientHolder.client;
    }

    public static GetBuilder getGetBuilder() {
        return new GetBuilder();
    }

    private Api() {
    }

    public static PostBuilder getPostBuilder() {
        return new PostBuilder();
    }

    /**
     * Returns true when any interface that is up and has at least one address is named tun0 or
     * ppp0. Down or address-less interfaces are skipped, so an idle tunnel entry does not count.
     * Any exception is printed and the result is false.
     */
    public static boolean isVpnConnected() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openWebView(Context context, String url) {
        openWebActivity(context, url, buildCommonParams(context));
    }


    /**
     * The TreeMap keeps keys sorted, so the bundle is filled as accountId, deviceId, language;
     * context is not read here.
     */
    private static TreeMap<String, String> buildCommonParams(Context context) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("deviceId", DeviceIdManager.getDeviceId());
        params.put("language", AppUtils.getLanguage());
        return params;
    }

    /**
     * A null params map is replaced with an empty one, so WebActivity always receives a params
     * bundle, possibly empty, with each entry as a string extra. Any exception from building or
     * starting the intent is logged and swallowed, so the caller gets no signal that the page did
     * not open.
     */
    private static void openWebActivity(Context context, String url,TreeMap<String,String> params) {
        try {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
            if (params == null) {
                params = new TreeMap<>();
            }

            Set<String> keys = params.keySet();
            Bundle bundle = new Bundle();
            for (String key : keys) {
                bundle.putString(key, params.get(key));
            }
            intent.putExtra("params", bundle);

            context.startActivity(intent);
        } catch (Exception ex) {
            Logger.error("actionWebView error",ex);
        }
    }

    /**
     * The context argument is not used; signing is delegated, and any exception propagates, which
     * securityPost turns into signError.
     */
    public static TreeMap<String, String> signParams(Context context, TreeMap<String, String> params) throws Exception {
        // The old secondary key and FYEncrypt are gone: the current signature (http/ApiHelper) is used.
        return ApiHelper.signParams(params);
    }

    /**
     * 检查版本
     *
     * @param context
     */
    public static void checkUpdate(final Context context) {
        checkUpdateIfNeeded(context,true);
    }

    /**
     * 检查版本
     *
     * @param context
     */
    public static void checkUpdateIfNeeded(final Context context,final boolean silent) {
        // Without a network nothing happens, not even the no-new-version toast of a non-silent
        // check.
        if (!AppUtils.isNetworkAvailable(context)) {
            return;
        }
        // Silent checks are throttled by the stored last-update time; a non-silent check always
        // goes to the server.
        if (silent) {
            // Check update if only the update expired
            if (!AppConfig.getInstance().isLastUpdateExpired()) {
                Logger.debug("Do not need check update");
                return;
            }
        }
        // setParams(null) posts an empty form, and these params are not signed.
        getPostBuilder()
                .setUrl(ApiUrls.getCheckUpdateUrl())
                .setParams(null)
                .execute(new JsonCallback<CheckUpdateVO>(context, CheckUpdateVO.class) {
                    @Override
                    public void onSuccess(final CheckUpdateVO vo) {
                        super.onSuccess(vo);
                        // The time is stored on every successful response before versions are
                        // compared, so a silent check that finds nothing still waits for the next
                        // expiry.
                        AppConfig.getInstance().updateLastUpdateTime();
                        // Integer version codes are compared: an installed 12 against a server 12
                        // or 11 means no update, while a server 13 shows the dialog.
                        if (AppUtils.getVersionCode(context) >= vo.getVerCode()) {
                            if (!silent){
                                ToastUtils.showResId(R.string.no_new_version);
                            }
                            Logger.info("No new version");
                            return;
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.tip);
                        builder.setMessage(context.getString(R.string.find_new_version, vo.getVerName()));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vo.getUpdateUrl()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancel,null);
                        builder.create().show();
                    }
                });
    }

    /**
     * Params are signed through securityPost, so a signing failure reaches listener.onError via
     * onFailure and nothing is sent. Every BaseCallback hook is forwarded to the listener, and the
     * raw JSON goes to onSuccess with no resultCode check.
     */
    public static void submitSignature(final Context context, String signature, String signatureData, String orderId, final ApiListener listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("orderId", orderId);
        params.put("signature", signature);
        params.put("signatureData", signatureData);
        // With a null listener the method returns before any request is built or sent.
        if (listener == null) {
            return;
        }
        getPostBuilder()
                .setUrl(ApiUrls.getGooglePayNotifyUrl())
                .securityPost(context,params)
                .execute(new BaseCallback(context) {
                    @Override
                    public void onStart() {
                        listener.onStart();
                    }

                    @Override
                    void parseResponse(String json) {
                        listener.onSuccess(json);
                    }

                    @Override
                    public void onError(ApiException err) {
                        listener.onError(err);
                    }

                    @Override
                    public void onFinish() {
                        listener.onFinish();
                    }
                });
    }

    /**
     * 加载验证码
     *
     * @param context
     * @param imgCode
     */
    public static void loadVerificationCode(Context context, ImageView imgCode) {
        // NO_CACHE skips Picasso's memory cache, so a repeated call loads a new image instead of
        // showing the previous one.
        String url = ApiUrls.getImageCodeUrl(context);
        Picasso.get()
                .load(Uri.parse(url))
                .placeholder(R.drawable.send_img_verification)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(imgCode);
    }

    /**
     * 通用Post
     */
    public static void postWithResult(final Context context, String url, TreeMap<String, String> params, final CountDownHandler countdownHandler) {

        // On success the countdown handler is reset and restarted with WHAT_COUNTDOWN, and the
        // result string is ignored; countdownHandler must then be non-null. On error only the
        // message is toasted, which works because BaseCallback delivers hooks on the main thread.
        getPostBuilder().setUrl(url)
                .securityPost(context, params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onError(ApiException err) {
                        ToastUtils.showShort(err.getMessage());
                    }

                    @Override
                    public void onSuccess(String result) {
                        countdownHandler.reset();
                        countdownHandler.sendEmptyMessage(CountDownHandler.WHAT_COUNTDOWN);
                    }
                });
    }

}
