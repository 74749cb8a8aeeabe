package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.beltanex.sdk.FYRtcEngine;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.testing.Await;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Map;

import standin.backend.AccountHandlers;
import standin.callsdk.CallSdkServer;

/**
 * The SMS chat with a phone number (opened from the conversation list's SMS search): a typed SMS
 * is paid by a call to its +1099 number (call auth, dialled, connected) and then goes out from the
 * second number chosen; an SMS whose call was already paid goes out from the second number it names when its row's resend
 * is tapped, and takes the id the number service gave it; one from a number the account no
 * longer holds is refused and its row stays failed.
 */
public class SmsChatTest extends ChatTestBase {

    private static final String CALLEE = "+12025550199";
    /** The call that pays a one-segment SMS to the callee: +1099, the segments, the callee, dialled with the SMS prefix. */
    private static final String PAID_CALL = "SMS109901" + CALLEE.substring(1);

    @Test
    public void aPaidSmsResentFromTheSmsChatGoesOutFromTheSecondNumberAndARefusedOneStaysFailed() throws Exception {
        signInToChat();
        String accountId = AppConfig.getInstance().getAccountId();
        AccountHandlers.addNumber(backend, accountId, "+14155550100", 1893499200L);
        long now = System.currentTimeMillis();
        EMMessage paid = sms("+14155550100", "Dinner at 8?", paidCall(accountId), now - 2000);
        EMMessage expired = sms("+14155550111", "Who is this?", paidCall(accountId), now - 1000);
        ChatActivity activity = openSmsChat();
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

    @Test
    public void aTypedSmsGoesOutFromTheChosenSecondNumberAfterItsCallIsPaid() throws Exception {
        EaseChatLayout chatLayout = openHolding("+14155550100");

        send(chatLayout, "On my way");
        // the paid call is placed in real time, then rings for the far end's time on the looper's clock
        // (its 10-second no-connect timeout runs on that clock too: it is moved on only by rings)
        CallSdkServer callSdk = CallSdkServer.start();
        Await.until(() -> callSdk.invites().contains(PAID_CALL));
        Await.until(() -> sentSms("On my way") != null,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(callSdk.ringMillis())));
        JSONObject sms = sentSms("On my way");
        assertEquals("+14155550100", sms.getString("from"));
        assertEquals(CALLEE, sms.getString("to"));
        assertTrue(backend.store().table("callAuth").containsKey(sms.getString("appcallid")));
        waitFor(() -> EMClient.getInstance().chatManager().getMessage(sms.getString("sid")) != null);
        EMMessage shown = EMClient.getInstance().chatManager().getMessage(sms.getString("sid"));
        assertEquals(EMMessage.Status.SUCCESS, shown.status());
        assertTrue(shown.getBooleanAttribute("em_sms_type", false));
    }

    @Test
    public void aTypedSmsWhoseCallIsRefusedOrNeverConnectsStaysFailedAndIsNotSent() throws Exception {
        EaseChatLayout chatLayout = openHolding("+14155550100");
        String accountId = AppConfig.getInstance().getAccountId();
        backend.store().account(accountId).put("balance", 0);

        EMMessage unpaid = send(chatLayout, "Running late");
        waitFor(() -> unpaid.status() == EMMessage.Status.FAIL);
        assertEquals("", unpaid.getStringAttribute("em_sms_call_id", ""));

        backend.store().account(accountId).put("balance", 10);
        CallSdkServer callSdk = CallSdkServer.start();
        callSdk.setRingMillis(60_000);
        try {
            EMMessage unanswered = send(chatLayout, "Call me");
            Await.until(() -> callSdk.invites().contains(PAID_CALL));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor(() -> unanswered.status() == EMMessage.Status.FAIL);
            assertTrue(backend.store().table("callAuth").containsKey(unanswered.getStringAttribute("em_sms_call_id", "")));
        } finally {
            callSdk.setRingMillis(300);
        }
        assertNull(sentSms("Running late"));
        assertNull(sentSms("Call me"));
    }

    @Test
    public void aTypedSmsWithNoSecondNumberHeldStaysFailedWithNoCall() throws Exception {
        signInToChat();
        ChatActivity activity = openSmsChat();
        shadowOf(Looper.getMainLooper()).idle();
        int auths = backend.store().table("callAuth").size();

        EMMessage unsent = send(find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0), "Hello?");
        assertEquals(EMMessage.Status.FAIL, unsent.status());
        assertEquals(auths, backend.store().table("callAuth").size());
    }

    /** The SMS chat with the callee, as the SMS search opens it. */
    private ChatActivity openSmsChat() {
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, CALLEE);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, EaseCommonUtils.CHAT_TYPE_SMS);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Signs in holding the second number and opens the SMS chat with the callee, ready to call. */
    private EaseChatLayout openHolding(String number) throws Exception {
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signInToChat();
        AccountHandlers.addNumber(backend, AppConfig.getInstance().getAccountId(), number, 1893499200L);
        ChatActivity activity = openSmsChat();
        waitFor(() -> AppConfig.getInstance().findMyPhoneNumber(number) != null);
        return find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0);
    }

    /** Types the text, sends it and gives the SMS message the chat made of it. */
    private static EMMessage send(EaseChatLayout chatLayout, String text) {
        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText(text);
        chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
        return Await.until(() -> {
            EMMessage last = EMClient.getInstance().chatManager().getConversation(CALLEE).getLastMessage();
            return last != null && text.equals(((EMTextMessageBody) last.getBody()).getMessage()) ? last : null;
        });
    }

    /** The SMS with this text the number service sent, if it did yet. */
    private JSONObject sentSms(String body) {
        for (Object sent : backend.store().table("sms").values()) {
            if (body.equals(((JSONObject) sent).getString("body"))) {
                return (JSONObject) sent;
            }
        }
        return null;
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

}
