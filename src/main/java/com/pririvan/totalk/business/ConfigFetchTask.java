/*
 * Runnable that posts to the config endpoint with no parameters and, on success, stores the P2P
 * call timeout and the call-push expiry, both in milliseconds, in AppConfig.
 */
package com.pririvan.totalk.business;

import android.content.Context;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.vo.ConfigInfoVO;

/**
 * 获取配置数据的任务
 */
class ConfigFetchTask implements Runnable {

    private Context context;

    ConfigFetchTask(Context context) {
        // The application context is kept because the callback can run after the caller's screen
        // is gone.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        ((PostBuilder) Api.getPostBuilder().setUrl(ApiUrls.getConfigInfoUrl())).setParams(null).execute(new JsonCallback<ConfigInfoVO>(this.context, ConfigInfoVO.class) {
            @Override
            public void onSuccess(ConfigInfoVO response) {
                super.onSuccess(response);
                // Values are written only on success, so after a failed fetch the stored settings
                // keep their previous values.
                AppConfig.getInstance().setP2pCallTimeoutMillis(ConfigFetchTask.this.context, response.getP2pTimeoutMillis());
                AppConfig.getInstance().setCallPushExpireTimeoutMillis(ConfigFetchTask.this.context, response.getCallPushExpireMillis());
            }
        });
    }
}
