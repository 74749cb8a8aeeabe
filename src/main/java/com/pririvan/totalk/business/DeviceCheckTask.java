/*
 * Sends the stored account id and this device's id to the device-check endpoint. An error with a
 * code other than "-1" marks the device invalid and shows the error text. When the request
 * finishes and an account id is still stored, a valid result starts the unread-message sync and an
 * invalid one opens the login screen.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.util.DeviceId;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检查设备是否有效
 */
class DeviceCheckTask implements Runnable {

    private Context context;
    /**
     * Starts true, so a success or an error with code "-1" leaves the device counted as valid.
     */
    private AtomicBoolean deviceChecked;

    DeviceCheckTask(Context context) {
        this.context = context;
        deviceChecked = new AtomicBoolean(true);
    }

    @Override
    public void run() {
        String accountId = AppConfig.getInstance().getAccountId();
        String deviceId = DeviceId.getDeviceId(context);

        // A TreeMap sends the parameters sorted by key, accountId before deviceId.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", accountId);
        params.put("deviceId", deviceId);
        ((PostBuilder) Api.getPostBuilder()
           .setUrl(ApiUrls.getDeviceCheckUrl()))
           .setParamsWithContext(context, params)
           .execute(new StringCallback(context) {
                @Override
                public void onError(ApiException e) {
                   // Only errors whose code is not "-1" mark the device invalid and show a toast.
                   if (!TextUtils.equals(e.getCode(), "-1")) {
                       DeviceCheckTask.this.deviceChecked.getAndSet(false);
                       ToastUtils.showShort(e.getMessage());
                   }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Routing is done only if an account id is still stored when the callback
                    // finishes.
                    if (!TextUtils.isEmpty(AppConfig.getInstance().getAccountId())) {
                        DeviceCheckTask.this.routeAfterCheck();
                    }
                }
            });
    }

    private void routeAfterCheck() {
        boolean result = deviceChecked.get();
        Logger.info("Check device result:" + result);
        if (result) {
        	BackgroundTasks.submitUnreadMsgSync(context);
        } else {
            LoginActivity.start(context);
        }
    }
}
