/*
 * Runs a timed loop on the main looper that turns interstitial availability into a local chat
 * entry. Each schedule call cancels any pending tick first, so at most one is queued. On each
 * tick, if the ad can show, a received text message from "interstitial" is saved for the current
 * account and a change event is posted; otherwise the interstitial conversation is deleted.
 */
package com.pririvan.totalk.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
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

public class InterstitialHandler extends Handler {

    private static final int MSG_SHOW_INTERSTITIAL = 2;
    private static final long DELAY_MS = 60000;
    private static final long START_DELAY_MS = 20000;//插屏广告的间隔是60s，第一次显示为20s

    public InterstitialHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Cancelling first means repeated calls restart the 60-second wait rather than stacking ticks.
     */
    public void scheduleInterstitial() {
        AppLog.debug("InterstitialHandler, sendMessageDelayed");
        cancelInterstitial();
        sendEmptyMessageDelayed(MSG_SHOW_INTERSTITIAL, DELAY_MS);

    }

    void scheduleStartInterstitial() {
        AppLog.debug("InterstitialHandler, sendStartMessageDelayed");
        cancelInterstitial();
        sendEmptyMessageDelayed(MSG_SHOW_INTERSTITIAL, START_DELAY_MS);
    }

    public void cancelInterstitial() {
        removeMessages(MSG_SHOW_INTERSTITIAL);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        if (msg.what == MSG_SHOW_INTERSTITIAL) {
            // Returns without rescheduling, so no further tick runs until a schedule method is
            // called again.
            if (TkInterstitialAd.getInstance().isShowing()) {
                AppLog.debug("InterstitialHandler, handleMessage isShowing, return");
                return;
            }
            // Read before the branch below; the loop continues only when the message store holds
            // no interstitial row.
            boolean hasAdMsg = MessageStore.getInstance(App.instance()).hasMsgByAddress("totalk.address.ad_interstitial");
            boolean couldShow = TkInterstitialAd.getInstance().canShow();
            AppLog.debug("InterstitialHandler, hasMessage:" + hasAdMsg + " couldShow:" + couldShow);
            if (couldShow) {
                MessageInfoVO adMsg = new MessageInfoVO();
                adMsg.setBody(App.instance().getString(R.string.ad_interstitial_content));
                adMsg.setTitle(App.instance().getString(R.string.ad_interstitial_title));
                String accountId = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
                // An empty id skips the save and the event, but the reschedule check below still
                // runs.
                if (!TextUtils.isEmpty(accountId)) {
                    EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    // The view object is serialized to JSON as the text body, and the same fixed
                    // message id "interstitial" is used on every tick.
                    EMTextMessageBody body = new EMTextMessageBody(JSON.toJSONString(adMsg));
                    message.addBody(body);
                    message.setMsgId("interstitial");
                    message.setStatus(EMMessage.Status.SUCCESS);
                    message.setAttribute("message_show_title_and_body", true);
                    message.setAttribute("message_is_ad", true);
                    message.setTo(accountId);
                    // The sender is the "interstitial" type key, the same conversation name that
                    // deleteAdConversationForAddress removes.
                    message.setFrom(AdConstants.TYPE_INTERSTITIAL);

                    EMClient.getInstance().chatManager().saveMessage(message);
                    EaseEvent eventSession = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.AD);
                    LiveDataBus.getInstance().with("message_change").postValue(eventSession);
                }
            } else {
                AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_interstitial");
            }
            // Example: started through scheduleStartInterstitial with no stored interstitial row,
            // the first tick runs at 20 seconds and queues the next at 80 seconds. Once a row
            // exists, the loop stops.
            if (!hasAdMsg) {
                scheduleInterstitial();
            }
        }
    }

}
