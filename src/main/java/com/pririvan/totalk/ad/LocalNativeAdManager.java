/*
 * Loads a native ad through the LocalNativeAd singleton and either turns each loaded ad into a
 * locally saved chat message or mounts it into caller-supplied layouts. requestNativeAd installs a
 * listener and starts a load. A failed load, other than a request error, raises the shared
 * requestCount and retries after three seconds through retryRequest until the count reaches
 * AdConstants.RETRY_LIMIT. A successful load resets the count. The static requestCount and
 * isShowingDialog are shared by all callers.
 */
package com.pririvan.totalk.ad;

import AdListenerHolder.NativeListAdListener;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.LocalNativeAd;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.MessageInfoVO;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseEvent;

import java.util.Locale;

public class LocalNativeAdManager {

    /**
     * Counts consecutive failed loads. It is reset to 0 by a successful load or by
     * resetAndRequest, but not by clearAndReload.
     */
    private static int requestCount = 0;

    /**
     * When true, a loaded ad is not written as a chat message; clearAndReload sets it back to
     * false.
     */
    public static boolean isShowingDialog = false;

    public static boolean showInRelativeLayout(RelativeLayout frameLayout) {
        return LocalNativeAd.getInstance().installRelativeMediumAd(App.instance(), frameLayout);
    }

    static int nextRequestCount() {
        // Post-increment: the method returns the count before adding one, so with requestCount 2
        // it returns 2 and leaves 3.
        return requestCount++;
    }

    static void retryRequest() {
        requestNativeAd();
    }

    /**
     * Drops the current ad and its conversation before loading again, but keeps requestCount.
     * After RETRY_LIMIT consecutive failures this reload therefore does nothing until
     * resetAndRequest runs.
     */
    public static void clearAndReload() {
        isShowingDialog = false;
        LocalNativeAd.getInstance().reset();
        AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        requestNativeAd();
    }

    public static boolean showInFrame(FrameLayout frameLayout, @ColorInt int textColor) {
        return LocalNativeAd.getInstance().installBigAd(App.instance(), frameLayout, textColor);
    }

    public static void preloadAd() {
        TkMobManager.getInstance().reset();
    }

    public static boolean showAdWithTextColor(FrameLayout frameLayout, @ColorInt int textColor) {
        return LocalNativeAd.getInstance().installNativeAd(App.instance(), frameLayout);
    }

    public static boolean displayAd(FrameLayout frameLayout) {
        return LocalNativeAd.getInstance().installMediumAd(App.instance(), frameLayout);
    }

    public static boolean hasAd() {
        return LocalNativeAd.getInstance().isLoaded();
    }

    private static void requestNativeAd() {
        AppLog.debug("LocalNativeAd, Native RequestCount: " + requestCount);
        // No ad is requested without an account. The account is checked again in onAdLoaded,
        // because its state can change before that callback runs.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            AppLog.warn("LocalNativeAd, is not account available");
            return;
        }
        // Stop retrying after three failed requests in a row
        if (requestCount >= AdConstants.RETRY_LIMIT) return;
        // Each request, including every retry, installs a fresh listener on the shared
        // LocalNativeAd instance before loadAd.
        LocalNativeAd.getInstance().setListener(new NativeListAdListener() {

            private void scheduleRetry() {
                retryRequest();
            }

            @Override
            public void onAdFailed(TkAdError error) {
                AppLog.error("LocalNativeAd ==> onAdFailedToLoad: " + error.toString());
                // A request error ends the attempt without counting it or scheduling a retry.
                if (error.getErrorCode() == TkAdError.CODE_REQUEST_ERROR) {
                    AppLog.error("LocalNativeAd ==> request error, return");
                    return;
                }
                nextRequestCount();
                // The retry is scheduled even when it will stop at the limit. For example, if
                // RETRY_LIMIT were 3, the third consecutive failure raises the count to 3 and the
                // delayed retry returns at the limit check without loading.
                TkMobUtils.runDelayed(() -> scheduleRetry(), 3000L);
            }

            @Override
            public void onAdLoaded(String adTitle, String adBody, String adIcon, Drawable adMainImg) {
                AppLog.debug("LocalNativeAd ==> adTitle: " + adTitle + "  adBody: " + adBody + "  adIcon: " + adIcon);
                // Success clears the failure streak, so later failures get the full retry budget
                // again.
                requestCount = 0;
                // Any earlier ad conversation is removed before a new message is built, even when
                // isShowingDialog then stops the save below.
                if (MessageStore.getInstance(App.instance()).hasMsgByAddress("totalk.address.ad_native")) {
                    AppLog.debug("LocalNativeAd native msg is exist, delete ");
                    AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
                }
                if (isShowingDialog) {
                    AppLog.debug("LocalNativeAd native is showDialog, return");
                    return;
                }
                MessageInfoVO vo = new MessageInfoVO();
                vo.setBody(adBody);
                vo.setTitle(adTitle);
                vo.setLogo(adIcon);
                String accountId = null;
                if (AppConfig.getInstance().isAccountAvailable()) {
                    accountId = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
                }
                // The account id is lower-cased with Locale.ROOT so the recipient does not depend
                // on the device language. With no usable id the ad is not saved.
                if (!TextUtils.isEmpty(accountId)) {
                    // The title, body and logo travel as the JSON of a MessageInfoVO inside a text
                    // body. Every ad message carries the same fixed id and sender, and the two
                    // attributes flag it as an ad.
                    EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    message.addBody(new EMTextMessageBody(JSON.toJSONString(vo)));//内容
                    message.setMsgId("native");//消息id
                    message.setStatus(EMMessage.Status.SUCCESS);//状态
                    message.setAttribute("message_show_title_and_body", true);
                    message.setAttribute("message_is_ad", true);
                    message.setTo(accountId);
                    message.setFrom("native");
                    // The message is stored locally as already received, and then a change event
                    // is posted on the message_change bus so that observers can refresh.
                    EMClient.getInstance().chatManager().saveMessage(message);
                    EaseEvent easeEvent = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.AD);
                    LiveDataBus.getInstance().with("message_change").postValue(easeEvent);
                }
            }
        });
        LocalNativeAd.getInstance().loadAd();
    }

    public static void resetAndRequest() {
        requestCount = 0;
        requestNativeAd();
    }
}
