package com.pririvan.totalk.chat.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The chat module's model: its settings (notification, sound, vibration, speaker, SDK options,
 * muted users and groups, in the "chat_settings" preferences), the stored chat users, and the
 * users of conversations still to be fetched.
 */
public class ChatModel {

    private static final String PREFS = "chat_settings";

    private final Context context;
    private final SharedPreferences preferences;

    public ChatModel(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A preference listener hears changes of these settings. */
    public void addListener(Object listener) {
        if (listener instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            preferences.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) listener);
        }
    }

    public void removeListener(Object listener) {
        if (listener instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            preferences.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) listener);
        }
    }

    public boolean getSettingMsgNotification() {
        return preferences.getBoolean("msg_notification", true);
    }

    public boolean getSettingMsgSound() {
        return preferences.getBoolean("msg_sound", true);
    }

    public boolean getSettingMsgVibrate() {
        return preferences.getBoolean("msg_vibrate", true);
    }

    public boolean getSettingMsgSpeaker() {
        return preferences.getBoolean("msg_speaker", true);
    }

    public boolean isChatroomOwnerLeaveAllowed() {
        return preferences.getBoolean("chatroom_owner_leave", true);
    }

    public boolean isDeleteMessagesAsExitGroup() {
        return preferences.getBoolean("delete_messages_exit_group", true);
    }

    public boolean isSetAutodownloadThumbnail() {
        return preferences.getBoolean("auto_download_thumbnail", true);
    }

    public boolean isSetTransferFileByUser() {
        return preferences.getBoolean("transfer_file_by_user", true);
    }

    /** Users whose messages do not notify. */
    public List<String> getDisabledUsers() {
        return split(preferences.getString("disabled_users", ""));
    }

    public List<String> getDisabledGroups() {
        return split(preferences.getString("disabled_groups", ""));
    }

    private static List<String> split(String joined) {
        return TextUtils.isEmpty(joined) ? null : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    public String getCurrentUsername() {
        return EMClient.getInstance().getCurrentUser();
    }

    public boolean isVipAnonymousTelephone() {
        return AppConfig.getInstance().isVipAnonymousTelephone();
    }

    /** The DCT bought is frozen while the frozen hours are above 0. */
    public boolean isDctFrozen() {
        try {
            return Integer.parseInt(AppConfig.getInstance().getDctFrozenHours()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Reads the account's numbers again (seeding the local one when none is stored). */
    public void refreshPhoneNumbers() {
        AppConfig.getInstance().getMyPhoneNumbers();
    }

    private UserDao userDao() {
        return DatabaseManager.getInstance(context).getUserDao();
    }

    /** The stored chat users by username. */
    public Map<String, EaseUser> getContactList() {
        Map<String, EaseUser> users = new Hashtable<>();
        UserDao userDao = userDao();
        if (userDao != null) {
            for (EaseUser user : userDao.getAllUsers()) {
                users.put(user.getUsername(), user);
            }
        }
        return users;
    }

    public void saveContactList(List<EaseUser> users) {
        UserDao userDao = userDao();
        if (userDao != null) {
            for (UserEntity entity : UserEntity.parseList(users)) {
                userDao.insertUser(entity);
            }
        }
    }

    /** Takes the user out of the stored users; with deleteConversation, also their chat. */
    public void removeUser(String username, boolean deleteConversation) {
        UserDao userDao = userDao();
        if (userDao != null) {
            userDao.deleteUser(username);
        }
        if (deleteConversation) {
            EMClient.getInstance().chatManager().deleteConversation(username, true);
        }
    }

    /** The peers of one-to-one conversations with no stored user yet. */
    public List<String> getPendingUserIds() {
        List<String> pending = new ArrayList<>();
        if (EMClient.getInstance().getCurrentUser() == null) {
            return pending;
        }
        Map<String, EaseUser> users = getContactList();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.Chat
                    && !users.containsKey(conversation.conversationId())) {
                pending.add(conversation.conversationId());
            }
        }
        return pending;
    }

    /** Whether this side tells the peer of a one-to-one chat while typing. */
    public boolean isTypingMonitorEnabled() {
        return preferences.getBoolean("msg_typing", true);
    }

    /** The text left unsent in a conversation's input box, or "". */
    public String getDraft(String conversationId) {
        return preferences.getString("draft_" + conversationId, "");
    }

    public void saveDraft(String conversationId, String content) {
        preferences.edit().putString("draft_" + conversationId, content).apply();
    }

    /** Ads show in chat screens only to members without VIP. */
    public boolean isAdEnabled() {
        return !AppConfig.getInstance().isVip();
    }
}
