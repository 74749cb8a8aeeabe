/*
 * Checks the OpenAI chat end to end under Robolectric. Each test signs in, sets an OpenAI key and
 * builds the chat screen on the OpenAI conversation. It then types into the input menu, presses
 * send, and polls the stored conversation until it holds an exact number of messages. The first
 * test checks the question and the answer. The second saves a six-minute-old message first, then
 * reads the history that the follow-up question carries in its `message_ext_data` attribute.
 */
package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


/**
 * The OpenAI chat: a question typed and sent (its key set) goes to the model (the completion endpoint of the
 * openai_domain setting) instead of the chat service, and the model's answer shows under it.
 */
public class OpenAiChatTest extends ChatTestBase {

    @Test
    public void aQuestionSentInTheOpenAiChatGoesToTheModelAndItsAnswerShows() throws Exception {
        signInToChat();
        EaseChatLayout chatLayout = open();

        // Size 2 is one question plus its answer, so `ask` returns index 0, the question.
        EMMessage question = ask(chatLayout, "Is the moon round?", 2);
        EMMessage answer = conversation().getAllMessages().get(1);
        assertEquals(EMMessage.Status.SUCCESS, question.status());
        assertEquals(EMMessage.Direct.SEND, question.direct());
        // A sent question is expected to carry a positive `message_tokens` count.
        assertTrue(question.getIntAttribute("message_tokens", 0) > 0);
        assertEquals(EMMessage.Direct.RECEIVE, answer.direct());
        assertEquals("openai", answer.getFrom());
        String text = ((EMTextMessageBody) answer.getBody()).getMessage();
        // The answer's text must contain the question, and the list shown on screen must contain
        // that same answer.
        assertTrue(text.contains("Is the moon round?"));
        assertTrue(texts(chatLayout).contains(text));
    }

    @Test
    public void aFollowUpQuestionCarriesTheLastFiveMinutesOfTheChatInOrderAndNothingOlder() throws Exception {
        signInToChat();
        EMMessage old = EMMessage.createSendMessage(EMMessage.Type.TXT);
        old.addBody(new EMTextMessageBody("An old question"));
        old.setTo(EaseCommonUtils.OPEN_AI_CONVERSATION);
        // Six minutes old puts this message outside the five-minute window, so it must not appear
        // in any history.
        old.setMsgTime(System.currentTimeMillis() - 6 * 60 * 1000);
        old.setAttribute("message_is_open_ai", true);
        old.setAttribute("message_tokens", 5);
        EMClient.getInstance().chatManager().saveMessage(old);
        EaseChatLayout chatLayout = open();

        // Size 3 counts the old message, this question and its answer.
        ask(chatLayout, "Is the moon round?", 3);
        // Size 5 adds the follow-up and its answer, so `ask` returns index 3, the follow-up.
        EMMessage followUp = ask(chatLayout, "And the sun?", 5);

        JSONArray sent = JSON.parseArray(followUp.getStringAttribute("message_ext_data", ""));
        // Three entries are the first question, its answer and the follow-up, oldest first; the
        // old message is left out.
        assertEquals(3, sent.size());
        assertEquals("user", sent.getJSONObject(0).getString("role"));
        assertEquals("Is the moon round?", sent.getJSONObject(0).getString("content"));
        assertEquals("assistant", sent.getJSONObject(1).getString("role"));
        assertEquals("user", sent.getJSONObject(2).getString("role"));
        assertEquals("And the sun?", sent.getJSONObject(2).getString("content"));
    }

    private EaseChatLayout open() {
        // The key is set before the activity is built, so it is already stored when the chat
        // screen starts.
        AppConfig.getInstance().setOpenAiKey("sk-test");
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, EaseCommonUtils.OPEN_AI_CONVERSATION);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, EaseCommonUtils.CHAT_TYPE_OPEN_AI);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Idling the main looper runs posted setup work before the view tree is searched for the
        // chat layout.
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0);
    }

    /** Sends the question and waits for the model's answer, the conversation's size-th message. */
    private static EMMessage ask(EaseChatLayout chatLayout, String question, int size) {
        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText(question);
        chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
        // The conversation can be null until its first message is stored, so it is null-checked
        // before its size is compared.
        waitFor(() -> conversation() != null && conversation().getAllMessages().size() == size);
        // The answer is stored last, so the question sits one before it: size 5 gives index 3.
        return conversation().getAllMessages().get(size - 2);
    }

    private static EMConversation conversation() {
        // The conversation is looked up again on each call rather than cached, so polls see newly
        // stored messages.
        return EMClient.getInstance().chatManager().getConversation(EaseCommonUtils.OPEN_AI_CONVERSATION);
    }
}
