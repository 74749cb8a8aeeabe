package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import standin.backend.AccountHandlers;

/**
 * The SMS chat with a phone number (opened from the conversation list's SMS search): an SMS
 * whose call was already paid goes out from the second number it names when its row's resend
 * is tapped, and takes the id the number service gave it; one from a number the account no
 * longer holds is refused and its row stays failed.
 */
public class SmsChatTest extends ChatTestBase {

    private static final String CALLEE = "+12025550199";

    @Test
    public void aPaidSmsResentFromTheSmsChatGoesOutFromTheSecondNumberAndARefusedOneStaysFailed() throws Exception {
        signInToChat();
        String accountId = AppConfig.getInstance().getAccountId();
        AccountHandlers.addNumber(backend, accountId, "+14155550100", 1893499200L);
        long now = System.currentTimeMillis();
        EMMessage paid = sms("+14155550100", "Dinner at 8?", paidCall(accountId), now - 2000);
        EMMessage expired = sms("+14155550111", "Who is this?", paidCall(accountId), now - 1000);
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, CALLEE);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, EaseCommonUtils.CHAT_TYPE_SMS);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class).get(0);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        row(list, 0).findViewById(R.id.msg_status).performClick();
        Map<String, Object> sent = backend.store().table("sms");
        waitFor(() -> sent.size() == 1);
        JSONObject sms = (JSONObject) sent.values().iterator().next();
        assertEquals("+14155550100", sms.getString("from"));
        assertEquals(CALLEE, sms.getString("to"));
        assertEquals("Dinner at 8?", sms.getString("body"));
        waitFor(() -> EMClient.getInstance().chatManager().getMessage(sms.getString("sid")) != null);
        assertNull(EMClient.getInstance().chatManager().getMessage(paid.getMsgId()));
        assertEquals(EMMessage.Status.SUCCESS, EMClient.getInstance().chatManager().getMessage(sms.getString("sid")).status());

        row(list, 1).findViewById(R.id.msg_status).performClick();
        waitFor(() -> EMClient.getInstance().chatManager().getMessage(expired.getMsgId()).status() == EMMessage.Status.FAIL);
        assertEquals(1, sent.size());
    }

    /** A failed SMS to the callee from one of "my" numbers, whose call the backend already charged. */
    private static EMMessage sms(String from, String text, String callId, long time) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.setTo(CALLEE);
        message.setMsgTime(time);
        message.setAttribute("em_sms_type", true);
        message.setAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, from);
        message.setAttribute("em_sms_call_id", callId);
        message.setAttribute("em_sms_is_koufei", "Y");
        message.setStatus(EMMessage.Status.FAIL);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /** A call auth the backend granted the account for an SMS (as /account/callAuth keeps it). */
    private String paidCall(String accountId) {
        String id = backend.store().nextId();
        JSONObject dial = new JSONObject();
        dial.put("appCallId", id);
        dial.put("display", accountId);
        JSONObject auth = new JSONObject();
        auth.put("dialPstnInfo", dial);
        backend.store().table("callAuth").put(id, auth);
        return id;
    }

    private static android.view.View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100_000);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
