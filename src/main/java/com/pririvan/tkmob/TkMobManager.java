/*
 * Owns the single WebSocket link to the ad server and the request/response bookkeeping built on
 * it. sendMessage registers reply listeners with the dispatcher and sends the JSON; when the
 * socket is down, it queues the message and starts fetchConnector instead. fetchConnector resolves
 * a server address and connects with identifying headers, and onOpen flushes the queue. Incoming
 * text goes to the dispatcher, and any close or failure cancels all waiting requests.
 * setCredentials must supply a token before anything can connect; reset drops the token and
 * disconnects.
 */
package com.pririvan.tkmob;

import AdListenerHolder.MobTokenListener;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.appnext.base.Appnext;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.core.util.AdvertisingIdHelper;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.NetworkHelper;
import com.pririvan.tkmob.core.util.Preconditions;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.MessageDispatcher;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.ws.WebSocketClient;
import com.pririvan.tkmob.ws.WebSocketCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import okhttp3.Headers;
import okhttp3.Response;

public class TkMobManager {

    private static final class InstanceHolder {
        private static final TkMobManager INSTANCE = new TkMobManager();
    }

    public static TkMobManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Raw JSON strings waiting for a connection, sent in arrival order once the socket opens.
     */
    private Queue<String> pendingMessages;
    private WebSocketClient wsClient;
    private MessageDispatcher messageManager;
    private MobTokenListener sdkListener;
    private String appId;
    private String token;
    /**
     * Defaults to 16, and falls back to 16 when setBirthday gets an unparsable or future date.
     */
    public int age = 16;

    private TkMobManager() {
        pendingMessages = new LinkedList<>();
        // Errors reported by the dispatcher are routed to onError.
        messageManager = new MessageDispatcher(this::onError);
        wsClient = new WebSocketClient(new WebSocketCallback() {

            // Empties the queue in FIFO order, removing each message before it is sent.
            private void flushPendingMessages() {
                String msg;
                while ((msg = pendingMessages.poll()) != null) {
                    wsClient.send(msg);
                }
            }

            @Override
            public void onOpen() {
                // The flush waits 200 ms after the socket opens, while the listener is told of the
                // connection at once.
                TkMobUtils.runDelayed(this::flushPendingMessages, 200);
                if (sdkListener != null) {
                    sdkListener.onConnected();
                }
            }

            @Override
            public void onClosed(int code, String reason) {
                // Every request registered with the dispatcher is cancelled when the socket
                // closes.
                messageManager.cancelAll();
                if (sdkListener != null) {
                    sdkListener.onDisconnected();
                }
            }

            @Override
            public void onTextMessage(String text) {
                messageManager.dispatch(text);
            }

            @Override
            public void onFailure(Throwable t, Response response) {
                messageManager.cancelAll();
                if (sdkListener != null) {
                    sdkListener.onDisconnected();
                }
            }
        });
    }

    /**
     * All SDK initializations share one try block, so an exception in an earlier one skips the
     * later ones and is only logged.
     */
    public void initSdk(Context context) {
        try {
            AppLovinSdk.getInstance(context).setMediationProvider("max");
            com.google.android.gms.ads.MobileAds.initialize(context);
            Appnext.init(context);
        } catch (Exception e) {
            Logger.debug("tkmob init sdk e: " + e);
        }
    }

    /**
     * Returns true only when the message is handed to a connected socket; a queued message returns
     * false even though it may be sent later.
     */
    private boolean sendOrQueue(String msg) {
        if (wsClient == null) return false;

        if (!wsClient.isConnected()) {
            pendingMessages.offer(msg);
            fetchConnector();
            return false;
        }
        return wsClient.send(msg);
    }

    private void fetchConnector() {
        // Without a token, no connection is attempted and the listener gets onTokenError; queued
        // messages stay in the queue.
        if (TextUtils.isEmpty(token)) {
            Logger.warn("token is null");
            if (sdkListener != null) {
                sdkListener.onTokenError();
            }
            return;
        }
        NetworkHelper.fetchConnector(new NetworkHelper.FetchCallback() {
            @Override
            public void onSuccess(String addressV4) {
                Logger.debug("fetchConnector success, address: " + addressV4);
                // The token is checked again after the lookup, since reset or setCredentials can
                // change it in the meantime.
                if (TextUtils.isEmpty(token)) {
                    Logger.warn("fetchConnector success, mSdkToken is null ");
                    return;
                }
                Headers headers = new Headers.Builder()
                        .add("ver", "1.0.1")
                        .add("appId", appId == null ? "" : appId)
                        .add("token", token == null ? "" : token)
                        .add("platform", "android")
                        .add("deviceInfo", TkMobUtils.getDeviceInfo())
                        .add("advertisingId", AdvertisingIdHelper.getAdvertisingId())
                        .add("language", TkMobUtils.getLanguage())
                        .add("installerName", "unknown")
                        .build();
                // Logs a copy of the headers with the token replaced by asterisks.
                Logger.debug("headers: " + headers.newBuilder().set("token", "***").build().toString());
                if (wsClient != null) {
                    wsClient.connect(TkMobProvider.get(), addressV4, headers);
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.error("fetchConnector error: " + msg);
                // A failed lookup cancels waiting requests but keeps queued messages for the next
                // connect attempt.
                if (messageManager != null) {
                    messageManager.cancelAll();
                }
            }
        });
    }


    public boolean sendMessage(RequestMessage msg) {
        // The listener is registered before sending so a fast reply can be matched; messages
        // without a reply listener are only sent.
        if (msg.hasResponseListener()) {
            messageManager.enqueue(msg);
        }
        return sendOrQueue(msg.toJson());
    }

    private void onError(int code, String msg) {
        Logger.error("ResponseHandler error, code:" + code + ", msg: " + msg);
        if (code == -2) { // -2 token 错误
            if (sdkListener != null) {
                sdkListener.onTokenError();
            }
        }
    }

    public void setCredentials(String appId, String sdkToken) {
        Preconditions.checkNotEmptyWithMessage(appId, "appId is empty");
        Preconditions.checkNotEmptyWithMessage(sdkToken, "token is empty");
        // Only an unchanged token short-circuits, so a new appId with the same token is not stored
        // and no reconnect happens.
        if (TextUtils.equals(sdkToken, this.token)) {
            Logger.debug("Do not need set token, token not change");
            return;
        }
        this.appId = appId;
        this.token = sdkToken;
        fetchConnector();
    }


    public void setSdkListener(MobTokenListener sdkCallback) {
        sdkListener = sdkCallback;
    }

    /**
     * Computes whole years between the birthday and today, subtracting one if this year's birthday
     * has not come yet. Example: a year difference of 20 with birth month index 8 and current
     * month index 5 gives 19; the same month with birth day 12 and today 10 also gives 19.
     */
    public void setBirthday(String birthDay) {
        if (TextUtils.isEmpty(birthDay)) return;
        Date nowDate = null;
        try {
            // Input must match yyyy-MM-dd; a parse failure leaves nowDate null, which resets age
            // to 16.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            nowDate = simpleDateFormat.parse(birthDay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nowDate == null || nowDate.after(new Date())) {
            age = 16;
            return;
        }
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayNow = cal.get(Calendar.DATE);
        cal.setTime(nowDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int age = yearNow - year;
        if (month > monthNow) {
            age--;
        } else if (month == monthNow && day > dayNow) {
            age--;
        }
        this.age = age;
        Logger.debug("setAge: " + this.age);
    }

    public int getAge() {
        Logger.debug("getAge : " + age);
        return age;
    }

    /**
     * With the token cleared, later sends queue up and trigger onTokenError until setCredentials
     * runs again.
     */
    public void reset() {
        if (wsClient == null) return;
        token = null;
        pendingMessages.clear();
        messageManager.cancelAll();
        wsClient.disconnect();
    }
}
