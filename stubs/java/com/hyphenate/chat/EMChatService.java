package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The chat service behind the stand-in Hyphenate SDK, in this process: accounts, each user's
 * conversations, groups, user-info attributes, contacts and block lists, and the delivery of
 * messages between the users and groups held here. Results and deliveries are posted to the main
 * looper, as the SDK reports them; what a user is sent while logged out (commands too) and the
 * recalls of what it holds reach it when it logs in.
 */
final class EMChatService {

    /**
     * Accounts, conversations, groups and tokens live only in this object's maps, so all of them
     * are gone when the process ends and group ids count up again from the same start; the
     * Hyphenate SDK keeps messages in a local database and the rest on its server.
     */
    static final EMChatService INSTANCE = new EMChatService();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Map<String, EMConversation>> conversations = new LinkedHashMap<>();
    private final Map<String, Map<EMUserInfo.EMUserInfoType, String>> userInfo = new LinkedHashMap<>();
    private final Map<String, Set<String>> contacts = new LinkedHashMap<>();
    private final Map<String, Set<String>> blackLists = new LinkedHashMap<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final Map<String, EMGroup> groups = new LinkedHashMap<>();
    private final AtomicLong groupIds = new AtomicLong(100000000000000L);
    final CopyOnWriteArrayList<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    /** What a user who is not logged in was sent, and the recalls of what it holds: handed over at its login. */
    private final Map<String, List<EMMessage>> held = new LinkedHashMap<>();
    private final Map<String, List<EMMessage>> heldRecalls = new LinkedHashMap<>();

    private EMChatService() {
    }

    /**
     * Every callback and listener call lands on the main looper here, whereas the Hyphenate SDK
     * calls them from its own threads, so code that works here may still touch views off the main
     * thread with the real SDK.
     */
    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    void success(EMCallBack callBack) {
        if (callBack != null) {
            post(callBack::onSuccess);
        }
    }

    void error(EMCallBack callBack, int code, String error) {
        if (callBack != null) {
            post(() -> callBack.onError(code, error));
        }
    }

    <T> void success(EMValueCallBack<T> callBack, T value) {
        if (callBack != null) {
            post(() -> callBack.onSuccess(value));
        }
    }

    <T> void error(EMValueCallBack<T> callBack, int code, String error) {
        if (callBack != null) {
            post(() -> callBack.onError(code, error));
        }
    }

    // accounts

    synchronized boolean hasAccount(String username) {
        return username != null && passwords.containsKey(username);
    }

    synchronized void createAccount(String username, String password) {
        passwords.put(username, password);
    }

    synchronized boolean checkPassword(String username, String password) {
        return password != null && password.equals(passwords.get(username));
    }

    synchronized void setPushToken(String username, String token) {
        pushTokens.put(username, token);
    }

    // conversations

    synchronized Map<String, EMConversation> conversationsOf(String username) {
        Map<String, EMConversation> map = conversations.get(username);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(username, map);
        }
        return map;
    }

    synchronized EMConversation conversation(String username, String conversationId,
                                             EMConversation.EMConversationType type, boolean create) {
        Map<String, EMConversation> map = conversationsOf(username);
        EMConversation conversation = map.get(conversationId);
        if (conversation == null && create && conversationId != null) {
            conversation = new EMConversation(conversationId, type);
            map.put(conversationId, conversation);
        }
        return conversation;
    }

    synchronized void store(String username, EMMessage message) {
        if (message.getType() == EMMessage.Type.CMD) {
            return;
        }
        conversation(username, message.conversationId(),
                EMConversation.typeOf(message.getChatType()), true).insert(message);
    }

    synchronized EMMessage findMessage(String username, String msgId) {
        for (EMConversation conversation : conversationsOf(username).values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Hands a sent message to its receivers: the peer of a one-to-one chat, or each member of a
     * group but the sender. A receiver blocking the sender gets nothing. Returns an EMError code,
     * or 0 when the message was accepted.
     */
    synchronized int deliver(EMMessage message, String currentUser) {
        List<String> receivers = new ArrayList<>();
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            if (!hasAccount(message.getTo())) {
                return EMError.USER_NOT_FOUND;
            }
            receivers.add(message.getTo());
        } else {
            EMGroup group = groups.get(message.getTo());
            if (group == null) {
                return EMError.GROUP_INVALID_ID;
            }
            if (!group.isMember(message.getFrom())) {
                return EMError.GROUP_PERMISSION_DENIED;
            }
            receivers.addAll(group.getAllMembers());
            receivers.remove(message.getFrom());
        }
        List<EMMessage> forCurrentUser = new ArrayList<>();
        for (String receiver : receivers) {
            if (blackListOf(receiver).contains(message.getFrom())) {
                continue;
            }
            EMMessage copy = message.copyFor(EMMessage.Direct.RECEIVE);
            store(receiver, copy);
            if (receiver.equals(currentUser)) {
                forCurrentUser.add(copy);
            } else {
                held.computeIfAbsent(receiver, k -> new ArrayList<>()).add(copy);
            }
        }
        if (!forCurrentUser.isEmpty()) {
            dispatch(forCurrentUser);
        }
        return 0;
    }

    private void dispatch(List<EMMessage> messages) {
        List<EMMessage> cmds = new ArrayList<>();
        List<EMMessage> others = new ArrayList<>();
        for (EMMessage message : messages) {
            (message.getType() == EMMessage.Type.CMD ? cmds : others).add(message);
        }
        post(() -> {
            for (EMMessageListener listener : messageListeners) {
                if (!others.isEmpty()) {
                    listener.onMessageReceived(others);
                }
                if (!cmds.isEmpty()) {
                    listener.onCmdMessageReceived(cmds);
                }
            }
        });
    }

    /** Takes the message back from every store that holds it. */
    synchronized void recall(EMMessage message, String currentUser) {
        List<String> holders = new ArrayList<>();
        holders.add(message.getFrom());
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            holders.add(message.getTo());
        } else if (groups.get(message.getTo()) != null) {
            holders.addAll(groups.get(message.getTo()).getAllMembers());
        }
        for (String holder : new LinkedHashSet<>(holders)) {
            for (EMConversation conversation : conversationsOf(holder).values()) {
                conversation.removeMessage(message.getMsgId());
            }
            if (holder.equals(message.getFrom())) {
                continue;
            }
            List<EMMessage> pending = held.get(holder);
            if (pending != null) {
                pending.removeIf(each -> each.getMsgId().equals(message.getMsgId()));
            }
            if (holder.equals(currentUser)) {
                dispatchRecalls(Collections.singletonList(message));
            } else {
                heldRecalls.computeIfAbsent(holder, k -> new ArrayList<>()).add(message);
            }
        }
    }

    private void dispatchRecalls(List<EMMessage> recalled) {
        post(() -> {
            for (EMMessageListener listener : messageListeners) {
                listener.onMessageRecalled(recalled);
            }
        });
    }

    /** Hands a user who logs in what it was sent, and the recalls, while it was logged out. */
    synchronized void handOver(String username) {
        List<EMMessage> messages = held.remove(username);
        if (messages != null) {
            dispatch(messages);
        }
        List<EMMessage> recalled = heldRecalls.remove(username);
        if (recalled != null) {
            dispatchRecalls(recalled);
        }
    }

    // user info

    synchronized Map<EMUserInfo.EMUserInfoType, String> infoOf(String username) {
        Map<EMUserInfo.EMUserInfoType, String> info = userInfo.get(username);
        if (info == null) {
            info = new EnumMap<>(EMUserInfo.EMUserInfoType.class);
            userInfo.put(username, info);
        }
        return info;
    }

    // contacts

    synchronized Set<String> contactsOf(String username) {
        Set<String> set = contacts.get(username);
        if (set == null) {
            set = new LinkedHashSet<>();
            contacts.put(username, set);
        }
        return set;
    }

    synchronized Set<String> blackListOf(String username) {
        Set<String> set = blackLists.get(username);
        if (set == null) {
            set = new LinkedHashSet<>();
            blackLists.put(username, set);
        }
        return set;
    }

    // groups

    synchronized EMGroup createGroup(String owner, String name, String description,
                                     String[] members, EMGroupOptions options) {
        String groupId = String.valueOf(groupIds.incrementAndGet());
        EMGroup group = new EMGroup(groupId, name, description, owner, options);
        if (members != null) {
            for (String member : members) {
                group.addMember(member);
            }
        }
        groups.put(groupId, group);
        return group;
    }

    synchronized EMGroup group(String groupId) {
        return groups.get(groupId);
    }

    synchronized void removeGroup(String groupId) {
        groups.remove(groupId);
    }

    synchronized List<EMGroup> groupsOf(String username) {
        List<EMGroup> joined = new ArrayList<>();
        for (EMGroup group : groups.values()) {
            if (group.isMember(username)) {
                joined.add(group);
            }
        }
        return joined;
    }
}
