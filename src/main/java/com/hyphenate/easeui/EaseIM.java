package com.hyphenate.easeui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.model.EaseChatPresenter;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.provider.EaseEmojiconInfoProvider;
import com.hyphenate.easeui.provider.EaseSettingsProvider;
import com.hyphenate.easeui.provider.EaseUserProfileProvider;

/**
 * The kit's entry: starts the chat SDK, holds the app's providers and the notifier, registers the
 * app's chat presenter, and sends messages. Also names the message attributes the app's chat-room
 * calls and SMS rows use.
 */
public class EaseIM {

    /** The id of the group a chat-room message belongs to. */
    public static final String GROUP_ID = "group_id";
    /** The index of the invited member a chat-room call message is for. */
    public static final String MSG_ID = "msg_id";
    public static final String MSG_TIME = "msg_time";
    public static final String MSG_ROOM_TIME = "msg_room_time";
    public static final String MSG_ROOM_NUMBER = "msg_room_number";
    /** The account's own phone number an SMS row was sent from or to. */
    public static final String MSG_TO_OR_FROM_NUMBER = "msg_to_or_from_number";
    public static final String MSG_USER_TAG = "msg_user_tag";
    public static final String MSG_USER_ID = "msg_user_id";
    public static final String MSG_USER_NICK_NAME = "msg_user_nick_name";
    public static final String MSG_USER_NUMBER = "msg_user_number";

    private static final EaseIM INSTANCE = new EaseIM();

    private Context context;
    private boolean initialized;
    private EaseNotifier notifier;
    private EaseSettingsProvider settingsProvider;
    private EaseEmojiconInfoProvider emojiconInfoProvider;
    private EaseUserProfileProvider userProvider;
    private EaseAvatarOptions avatarOptions;

    public static EaseIM getInstance() {
        return INSTANCE;
    }

    /** Starts the chat SDK once, in the app's main process only; true when it is started. */
    public synchronized boolean init(Context context, EMOptions options) {
        if (initialized) {
            return true;
        }
        if (!isMainProcess(context)) {
            return false;
        }
        this.context = context.getApplicationContext();
        EMClient.getInstance().init(this.context, options);
        notifier = new EaseNotifier(this.context);
        initialized = true;
        return true;
    }

    public boolean isMainProcess(Context context) {
        int pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return context.getApplicationInfo().packageName.equals(info.processName);
            }
        }
        return true;
    }

    public Context getContext() {
        return context;
    }

    /** Registers the app's presenter to hear incoming messages and commands. */
    public EaseIM addChatPresenter(EaseChatPresenter presenter) {
        presenter.attachApp(context);
        EMClient.getInstance().chatManager().addMessageListener(presenter);
        return this;
    }

    public void sendMessage(EMMessage message) {
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public EaseIM setSettingsProvider(EaseSettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
        return this;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public EaseIM setEmojiconInfoProvider(EaseEmojiconInfoProvider emojiconInfoProvider) {
        this.emojiconInfoProvider = emojiconInfoProvider;
        return this;
    }

    public EaseEmojiconInfoProvider getEmojiconInfoProvider() {
        return emojiconInfoProvider;
    }

    public EaseIM setUserProvider(EaseUserProfileProvider userProvider) {
        this.userProvider = userProvider;
        return this;
    }

    public EaseUserProfileProvider getUserProvider() {
        return userProvider;
    }

    public EaseIM setAvatarOptions(EaseAvatarOptions avatarOptions) {
        this.avatarOptions = avatarOptions;
        return this;
    }

    public EaseAvatarOptions getAvatarOptions() {
        return avatarOptions;
    }
}
