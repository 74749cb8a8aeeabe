/*
 * Tests the conversation-clearing rule by saving one received message, then calling
 * AppUtils.clearConversationsIfNeeded three times while moving the stored app-open time back and
 * switching the LoginVM login state. Conversations are removed only when the chosen duration has
 * passed and the chat is logged in.
 */
package com.pririvan.totalk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.LoginVM;

import org.junit.Test;

/**
 * Conversations are cleared once the chosen number of days has passed since the app was opened;
 * a clearing due while the chat is logged out waits for the login.
 */
public class ConversationCleanupTest extends ChatTestBase {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static boolean hasConversations() {
        return !EMClient.getInstance().chatManager().getAllConversations().isEmpty();
    }

    @Test
    public void conversationsAreClearedAfterTheChosenDaysAndOnlyWhileLoggedIn() throws Exception {
        String me = signInToChat();
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(peer("cleanup_peer"));
        message.setTo(me);
        message.addBody(new EMTextMessageBody("kept for now"));
        // Saving the message locally gives getAllConversations one entry for hasConversations to
        // detect.
        EMClient.getInstance().chatManager().saveMessage(message);
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        loginVM.getEmLoginSate().setValue(LoginVM.IM_LOG_SUCCESS);
        // With a 3-day duration, 2 days elapsed is not yet due and 4 days is.
        AppConfig.getInstance().setClearDataDuration(3);

        AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis() - 2 * DAY);
        AppUtils.clearConversationsIfNeeded();
        assertTrue(hasConversations());

        loginVM.getEmLoginSate().setValue(LoginVM.IM_DISCONNECT);
        AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis() - 4 * DAY);
        AppUtils.clearConversationsIfNeeded();
        assertTrue(hasConversations());
        // While disconnected, a due clearing is only recorded as pending.
        assertTrue(AppConfig.getInstance().isClearData());

        loginVM.getEmLoginSate().setValue(LoginVM.IM_LOG_SUCCESS);
        // Logging back in lets the pending clearing run.
        AppUtils.clearConversationsIfNeeded();
        assertFalse(hasConversations());
        assertFalse(AppConfig.getInstance().isClearData());
        // Clearing resets the open time to about now, so the next count restarts.
        assertTrue(System.currentTimeMillis() - AppConfig.getInstance().getAppOpenTime() < DAY);
    }
}
