package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Hyphenate chat SDK's EMChatManager: the logged-in user's conversations and
 * messages in the stand-in chat service, and sending messages to other users and groups there.
 */
public class EMChatManager {

    /**
     * How long after sending a message may be recalled: the app's service allows five minutes
     * (ChatFragment offers the recall item that long).
     */
    private static final long RECALL_LIMIT_MILLIS = 5 * 60 * 1000L;

    private final EMChatService service = EMChatService.INSTANCE;

    EMChatManager() {
    }

    private String currentUser() {
        return EMClient.getInstance().getCurrentUser();
    }

    /** The conversation, or null when there is none. */
    public EMConversation getConversation(String id) {
        return service.conversation(currentUser(), id, EMConversation.EMConversationType.Chat, false);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        return service.conversation(currentUser(), id, type, createIfNotExists);
    }

    public Map<String, EMConversation> getAllConversations() {
        synchronized (service) {
            return new LinkedHashMap<>(service.conversationsOf(currentUser()));
        }
    }

    public void loadAllConversations() {
    }

    public boolean deleteConversation(String username, boolean deleteMessages) {
        synchronized (service) {
            return service.conversationsOf(currentUser()).remove(username) != null;
        }
    }

    public EMMessage getMessage(String messageId) {
        return service.findMessage(currentUser(), messageId);
    }

    /** Keeps the message in its conversation only, sending nothing. */
    public void saveMessage(EMMessage message) {
        service.store(currentUser(), message);
    }

    public boolean updateMessage(EMMessage message) {
        synchronized (service) {
            EMConversation conversation = service.conversationsOf(currentUser()).get(message.conversationId());
            return conversation != null && conversation.replace(message);
        }
    }

    public void setVoiceMessageListened(EMMessage message) {
        message.setListened(true);
        updateMessage(message);
    }

    /**
     * Sends from the logged-in user: the message is kept in its conversation in progress, and on
     * the main looper it is delivered and its status callback told of the result.
     */
    public void sendMessage(EMMessage message) {
        String user = currentUser();
        message.setFrom(user);
        message.setDirection(EMMessage.Direct.SEND);
        message.setStatus(EMMessage.Status.INPROGRESS);
        if (user != null) {
            service.store(user, message);
        }
        service.post(() -> {
            int error = user == null || !EMClient.getInstance().isConnected()
                    ? EMError.USER_NOT_LOGIN : service.deliver(message, user);
            message.setStatus(error == 0 ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
            EMCallBack callBack = message.getMessageStatusCallback();
            if (callBack != null) {
                if (error == 0) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(error, "message not delivered");
                }
            }
        });
    }

    /** Takes a sent message back from everyone who holds it, within the SDK's time limit. */
    public void recallMessage(EMMessage message) throws HyphenateException {
        String user = currentUser();
        if (user == null || !user.equals(message.getFrom())) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "only the sender recalls a message");
        }
        if (System.currentTimeMillis() - message.getMsgTime() > RECALL_LIMIT_MILLIS) {
            throw new HyphenateException(EMError.MESSAGE_RECALL_TIME_LIMIT, "recall time limit");
        }
        service.recall(message, user);
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null) {
            service.messageListeners.addIfAbsent(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        service.messageListeners.remove(listener);
    }
}
