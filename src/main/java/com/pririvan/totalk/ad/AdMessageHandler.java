/*
 * Stores incoming ad payloads as system messages and removes ad chat conversations. A message with
 * what 2 carries a type and a JSON string in its data bundle, and is handled on the main looper.
 * The save path keeps at most one stored native entry and one stored interstitial entry through an
 * existence check, then broadcasts a change. The static helpers clear stored ad rows by address,
 * or delete the chat conversation named after an ad type and post a "message_change" event so
 * listeners refresh.
 */
package com.pririvan.totalk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.util.AppLog;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.model.EaseEvent;

public class AdMessageHandler extends Handler {

    private static final int MSG_AD_DATA = 2;

    private AdMessageHandler() {
        super(App.instance().getMainLooper());
    }

    public static void clearAdAddresses(Context context) {
        MessageStore.getInstance(context).deleteMsgByAddress("totalk.address.ad_reward");
        MessageStore.getInstance(context).deleteMsgByAddress("totalk.address.ad_native");
        MessageStore.getInstance(context).deleteMsgByAddress("totalk.address.ad_interstitial");
    }

    /**
     * The true argument asks the chat SDK to drop the conversation's stored messages as well. The
     * event is posted even when deletion returns false, because the result only reaches the debug
     * log.
     */
    public static void deleteConversationAndNotify(String adAddress) {
        AppLog.debug("deleteMsgByAddress == > " + EMClient.getInstance().chatManager()
                .deleteConversation(adAddress, true));
        EaseEvent event = EaseEvent.create("message_receive", EaseEvent.TYPE.AD);
        LiveDataBus.getInstance().with("message_change").postValue(event);
    }

    /**
     * Only the native address maps to the "native" conversation; any other address, including
     * null, deletes the "interstitial" one.
     */
    public static void deleteAdConversationForAddress(String address) {
        if (TextUtils.equals("totalk.address.ad_native", address)) {
            deleteConversationAndNotify(AdConstants.TYPE_NATIVE);
        } else {
            deleteConversationAndNotify(AdConstants.TYPE_INTERSTITIAL);
        }
    }

    private void saveAdByType(String adType, String adJson) {
        if (TextUtils.isEmpty(adType)) {
            return;
        }
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        // Reward, banner and unknown types match no case and are dropped. The broadcast is sent
        // after the save attempt whether or not a row was inserted.
        switch (adType) {
            case AdConstants.TYPE_NATIVE:
                saveAdIfAbsent("totalk.address.ad_native", adJson);
                App.sendMsgChangeBroadcast();
                break;
            case AdConstants.TYPE_INTERSTITIAL:
                saveAdIfAbsent("totalk.address.ad_interstitial", adJson);
                App.sendMsgChangeBroadcast();
                break;
        }
    }

    /**
     * Returns false without writing when the address already has a row, so a second ad of the same
     * type is skipped until the address is cleared.
     */
    private boolean saveAdIfAbsent(String address, String adJson) {
        App app = App.instance();
        if (MessageStore.getInstance(app).hasMsgByAddress(address)) {
            AppLog.info(address + " already exist, ignore.");
            return false;
        } else {
            AppLog.debug(address + " not exist, add it.");
        }
        boolean res = MessageStore.getInstance(app).insertSystemMsg(address, adJson);
        AppLog.debug("insert: " + address + "  body:" + adJson + " message result:" + res);
        return res;
    }


    @Override
    public void handleMessage(@NonNull Message msg) {
        if (msg.what == MSG_AD_DATA) {
            String adType = msg.getData().getString("type");
            String adJson = msg.getData().getString("json");
            AppLog.debug("AdMessageHandler type: " + adType + " json: " + adJson);
            saveAdByType(adType, adJson);
        } else {
            AppLog.warn("AdMessageHandler, get unknown msg what: " + msg.what);
        }
    }

}
