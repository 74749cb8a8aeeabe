/*
 * Registers a listener on TkMobManager that forwards connection changes to an InterstitialHandler.
 * On a token error, it requests a new token from the server for the current account and installs
 * it as the SDK credentials. A static flag allows only one token request at a time.
 */
package com.pririvan.totalk.ad;

import AdListenerHolder.MobTokenListener;

import android.text.TextUtils;

import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.vo.MobTokenVo;

import java.util.TreeMap;

public class MobTokenFetcher {

    /**
     * Set when a token request starts and cleared in onRequestEnd; while it is set, further token
     * errors are ignored.
     */
    private static boolean isFetchingToken = false;

    public static void fetchMobToken(InterstitialHandler callback) {
        TkMobManager.getInstance().setSdkListener(new MobTokenListener() {
            @Override
            public void onDisconnected() {
                // Disconnecting schedules the interstitial and connecting cancels it. A null
                // callback only skips these two steps; token recovery still works.
                if (callback != null) callback.scheduleStartInterstitial();
            }

            @Override
            public void onConnected() {
                if (callback != null) callback.cancelInterstitial();
            }

            @Override
            public void onTokenError() {
                if (isFetchingToken) return;
                // Without an account id there is nothing to send, so no request is made and the
                // flag stays clear.
                if (TextUtils.isEmpty(AppConfig.getInstance().getAccountId())) return;
                isFetchingToken = true;
                TreeMap paramsMap = new TreeMap();
                paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
                ApiHelper.newRequestBuilder()
                        .setUrl(ApiUrls.getFetchMobTokenUrl())
                        .setSecurityParams(paramsMap)
                        .enqueue(new ObjectHttpCallback<MobTokenVo>(MobTokenVo.class) {
                            @Override
                            public void onRequestEnd() {
                                isFetchingToken = false;
                            }

                            @Override
                            public void onBodyParsed(MobTokenVo tokenVo) {
                                // A missing or empty token leaves the current credentials
                                // unchanged.
                                if (tokenVo == null || TextUtils.isEmpty(tokenVo.getToken()))
                                    return;
                                TkMobManager.getInstance().setCredentials(ApiConfig.getDecryptedKeyC(),
                                        tokenVo.getToken());
                            }
                        });
            }
        });
    }
}
