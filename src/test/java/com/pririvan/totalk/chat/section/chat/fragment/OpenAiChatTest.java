package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The OpenAI chat: a question typed and sent goes to the model (the completion endpoint of the
 * openai_domain setting) instead of the chat service, and the model's answer shows under it.
 */
public class OpenAiChatTest extends ChatTestBase {

    @Test
    public void aQuestionSentInTheOpenAiChatGoesToTheModelAndItsAnswerShows() throws Exception {
        signInToChat();
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, EaseCommonUtils.OPEN_AI_CONVERSATION);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, EaseCommonUtils.CHAT_TYPE_OPEN_AI);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EaseChatLayout chatLayout = find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0);

        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText("Is the moon round?");
        chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
        waitFor(() -> conversation() != null && conversation().getAllMessages().size() == 2
                && conversation().getAllMessages().get(0).status() == EMMessage.Status.SUCCESS);

        List<EMMessage> messages = conversation().getAllMessages();
        assertEquals(EMMessage.Direct.SEND, messages.get(0).direct());
        assertTrue(messages.get(0).getIntAttribute("message_tokens", 0) > 0);
        assertEquals(EMMessage.Direct.RECEIVE, messages.get(1).direct());
        assertEquals("openai", messages.get(1).getFrom());
        assertTrue(((EMTextMessageBody) messages.get(1).getBody()).getMessage().contains("Is the moon round?"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains(((EMTextMessageBody) messages.get(1).getBody()).getMessage()));
    }

    private static EMConversation conversation() {
        return EMClient.getInstance().chatManager().getConversation(EaseCommonUtils.OPEN_AI_CONVERSATION);
    }
}
