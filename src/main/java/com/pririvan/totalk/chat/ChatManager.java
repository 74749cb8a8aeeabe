/*
 * A lazily created singleton sets up the chat SDK and gives the rest of the app access to it, its
 * settings and its contacts. init builds a fresh ChatModel and then the SDK options from that
 * model's settings. Only when the SDK reports success does it open the account's user database,
 * register providers, message types and receivers, and start a worker thread. The contact cache
 * userCache is shared by getUsers, getUser, reloadUsers and refreshConversations and is filled
 * from the ChatModel only while an account has logged in before. logout cancels the worker, then
 * logs out of the SDK, and on success handleLogout resets app state and closes the database.
 */
package com.pririvan.totalk.chat;

import receiver.HeadsetReceiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.beltanex.base.TurkeyMagic;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.common.manager.AppStateManager;
import com.pririvan.totalk.chat.common.model.ChatModel;
import com.pririvan.totalk.chat.common.model.EmojiGroupProvider;
import com.pririvan.totalk.chat.common.utils.ChatWorker;
import com.pririvan.totalk.chat.common.utils.PreferenceManager;
import com.pririvan.totalk.chat.common.utils.UserDataHandler;
import com.pririvan.totalk.chat.section.chat.ChatPresenter;
import com.pririvan.totalk.chat.section.chat.delegates.ChatCallAdapterDelegate;
import com.pririvan.totalk.chat.section.chat.delegates.ChatCardAdapterDelegate;
import com.pririvan.totalk.chat.section.chat.delegates.ChatHttpFileAdapterDelegate;
import com.pririvan.totalk.chat.section.chat.delegates.ChatNoticeAdapterDelegate;
import com.pririvan.totalk.chat.section.chat.delegates.ChatRecallAdapterDelegate;
import com.pririvan.totalk.chat.section.chat.delegates.ChatSystemAdapterDelegate;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.util.AppLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMChatRoomManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMContactManager;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMPushManager;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.MediaLoader;
import com.hyphenate.easeui.delegate.EaseExpressionAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseFileAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseHttpImageAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseHttpVideoAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseHttpVoiceAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseImageAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseTextAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseVideoAdapterDelegate;
import com.hyphenate.easeui.delegate.EaseVoiceAdapterDelegate;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseMessageTypeSetManager;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.provider.EaseEmojiconInfoProvider;
import com.hyphenate.easeui.provider.EaseSettingsProvider;
import com.hyphenate.easeui.provider.EaseUserProfileProvider;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.hyphenate.push.EMPushConfig;
import com.hyphenate.push.EMPushHelper;
import com.hyphenate.push.EMPushType;
import com.hyphenate.push.PushListener;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 聊天管理类
 */
public class ChatManager {
    private static final String TAG = "tt";
    /**
     * Replaced with a new model on each init and also created lazily by getChatModel.
     * registerListener, unregisterListener, notifyUsersChanged, reloadUsers and saveUsers read
     * this field directly, so one of those two must have run first.
     */
    private ChatModel chatModel = null;
    private AppStateManager manager;

    /**
     * Stays null until the contact list is first loaded. getUsers then hands out an empty map
     * rather than null.
     */
    private Map<String, EaseUser> userCache;

    private UserDataHandler userDataHandler;  //user 数据的处理类
    private ChatWorker worker; // 工作任务
    private Thread thread; // 工作线程
    /**
     * Public and also writable through setInitialized. init returns at once while this is true.
     */
    public boolean imInitialized;  // IM 模块是否已初始化

    private ChatManager() {
    }
    /**
     * 创建头像设置选项，包括头像形状等。
     * @return
     */
    private EaseAvatarOptions createAvatarOptions() {
        EaseAvatarOptions avatarOptions = new EaseAvatarOptions();
        avatarOptions.setAvatarShape(1);
        return avatarOptions;
    }

    private static ChatManager instance;
    /**
     * The outer check skips locking once the instance exists. The inner check, made under the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager();
                }
            }
        }
        return instance;
    }

    private void initProviders(final Context context) {
        EaseIM.getInstance().addChatPresenter(ChatPresenter.getInstance());

        EaseIM.getInstance()
                .setSettingsProvider(new EaseSettingsProvider() {
                    @Override
                    public boolean isMsgNotifyAllowed(EMMessage message) {
                        // Without a message, only the global notification switch decides.
                        if (message == null) {
                            return chatModel.getSettingMsgNotification();
                        }

                        if (!chatModel.getSettingMsgNotification()) {
                            return false;
                        } else {
                            String id;
                            List<String> whiteList;
                            // One-to-one chats match the sender against the muted-user ids. Every
                            // other chat type matches the recipient against the muted-group ids.
                            // For example, a group message to "g1" while that list holds "g1"
                            // gives false.
                            if (message.getChatType() == EMMessage.ChatType.Chat) {
                                id = message.getFrom();  // 单聊
                                whiteList = chatModel.getDisabledUsers();
                            } else {
                                id = message.getTo();   // 群聊
                                whiteList = chatModel.getDisabledGroups();
                            }
                            // A null list means no one is muted.
                            return whiteList == null || !whiteList.contains(id);
                        }
                    }

                    @Override
                    public boolean isMsgSoundAllowed(EMMessage message) {
                        return chatModel.getSettingMsgSound();
                    }

                    @Override
                    public boolean isMsgVibrateAllowed(EMMessage message) {
                        return chatModel.getSettingMsgVibrate();
                    }

                    @Override
                    public boolean isSpeakerOpened() {
                        return chatModel.getSettingMsgSpeaker();
                    }
                })
                .setEmojiconInfoProvider(new EaseEmojiconInfoProvider() {
                    @Override
                    public EaseEmojicon getEmojiconInfo(String emojiconIdentityCode) {
                        // Scans the whole emoji list linearly and returns null when no identity
                        // code matches.
                        List<EaseEmojicon> data = EmojiGroupProvider.getInstance().getEmojiconList();
                        for (EaseEmojicon emojicon : data) {
                            if (emojicon.getIdentityCode().equals(emojiconIdentityCode)) {
                                return emojicon;
                            }
                        }
                        return null;
                    }

                    @Override
                    public Map<String, Object> getTextEmojiconMapping() {
                        return null;
                    }
                })
                .setUserProvider(new EaseUserProfileProvider() {

                    @Override
                    public String getContact(String phoneNumber) {
                        // 联系人姓名获取
                        return ContactsDao.getInstance(App.instance()).getDisplayName(phoneNumber);
                    }

                    @Override
                    public List<MyPhoneNumberVO> getMyPhoneNumber() {
                        return AppConfig.getInstance().getMyPhoneNumbers();
                    }

                    @Override
                    public EaseUser getUser(String username) {
                        // Delegates to the outer getUser, so lookups from the UI go through the
                        // same cache, reload and fetch path.
                        return ChatManager.this.getUser(username);
                    }
                });
    }

    private void initAlbum(Context context) {
        Album.initialize(AlbumConfig.newBuilder(context)
                .setAlbumLoader(new MediaLoader())// Image loader.
                .build());
    }

    /**
     * Reads several ChatModel settings, so chatModel must already be set. init assigns it before
     * calling initIm.
     */
    private EMOptions createEmOptions(Context context) {
        AppLog.debug("init HuanXin Options");
        EMOptions options = new EMOptions();

        // 是否自动接受好友邀请
        options.setAcceptInvitationAlways(false);
        // 设置消息回执
        options.setRequireAck(true);
        options.setRequireDeliveryAck(true);
        options.setAppKey(TurkeyMagic.func0x02("22ecb00b2446c1ed4059e27be5b07153d0753cea1b1e629b872350990e4f81e0", null));

        // 接入 FCM 推送通道
        EMPushConfig.Builder builder =
                new EMPushConfig.Builder(context);
        String gcmSenderId = "YOUR_FCM_SENDER_ID";
        // Enables the FCM channel with this sender id. At runtime, isSupportPush in
        // initPushListener still decides whether FCM can be used on the device.
        builder.enableFCM(gcmSenderId);

        options.setPushConfig(builder.build());

        // 设置是否允许聊天室的Owner 离开并删除聊天室的会话
        options.allowChatroomOwnerLeave(chatModel.isChatroomOwnerLeaveAllowed());
        // 设置退出群组是否删除聊天消息
        options.setDeleteMessagesAsExitGroup(chatModel.isDeleteMessagesAsExitGroup());
        // 设置是否自动接收加群邀请
        options.setAutoAcceptGroupInvitation(true);
        // 设置是否自动上传消息附件到服务器
        options.setAutoTransferMessageAttachments(chatModel.isSetTransferFileByUser());
        // 设置是否自动下载附件类消息的缩略图等，这个下载是互动im sdk 的下载机制
        options.setAutoDownloadThumbnail(chatModel.isSetAutodownloadThumbnail());

        return options;
    }

    /**
     * Turns off SDK auto login, keeps the SDK's init result in imInitialized and returns that same
     * flag.
     */
    private boolean initIm(Context context) {
        EMOptions options = createEmOptions(context);
        // 禁止互动IM SDK 自动登录
        options.setAutoLogin(false);
        options.setFpaEnable(true);
        imInitialized = EaseIM.getInstance().init(context, options);
        notifyUsersChanged();
        boolean result = isImInitialized();
        AppLog.debug("IM SDK init: " + result);
        return result;
    }

    /**
     * Messages that none of the listed delegates takes are shown with EaseTextAdapterDelegate.
     */
    private void registerMessageTypes() {
        EaseMessageTypeSetManager.getInstance()
                .addMessageType(EaseExpressionAdapterDelegate.class)
                .addMessageType(EaseHttpImageAdapterDelegate.class)
                .addMessageType(EaseHttpVideoAdapterDelegate.class)
                .addMessageType(EaseHttpVoiceAdapterDelegate.class)
                .addMessageType(ChatHttpFileAdapterDelegate.class)
                .addMessageType(EaseFileAdapterDelegate.class)
                .addMessageType(EaseImageAdapterDelegate.class)
                .addMessageType(EaseVideoAdapterDelegate.class)
                .addMessageType(EaseVoiceAdapterDelegate.class)
                .addMessageType(ChatCallAdapterDelegate.class)
                .addMessageType(ChatRecallAdapterDelegate.class)
                .addMessageType(ChatCardAdapterDelegate.class)
                .addMessageType(ChatNoticeAdapterDelegate.class)
                .addMessageType(ChatSystemAdapterDelegate.class)
                .setDefaultMessageType(EaseTextAdapterDelegate.class); // 默认消息type

    }

    private void registerHeadsetReceiver(Context context) {
        /**
         * 注册耳机状态监听广播
         */
        context.registerReceiver(new HeadsetReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * get conversation
     */
    public EMConversation getConversation(String username, EMConversation.EMConversationType type, boolean createIfNotExist) {
        return getChatManager().getConversation(username, type, createIfNotExist);
    }

    /**
     * delete conversation
     *
     * @param username
     * @return the number of deleted records
     */
    public synchronized int deleteConversation(String username) {
        // An empty name returns 0 and touches nothing.
        if (TextUtils.isEmpty(username)) {
            return 0;
        }
        DatabaseManager manager = DatabaseManager.getInstance(DemoApplication.getInstance());
        // With no user DAO, nothing is deleted, not even the SDK conversation, and 0 is returned.
        if(manager.getUserDao() == null) {
            return 0;
        }

        // Only these contact rows are counted. Cleared invite messages and the removed SDK
        // conversation do not add to the result.
        int numOfContact = manager.getUserDao().deleteContact(username);
        if ( manager.getInviteMessageDao() != null) {
            manager.getInviteMessageDao().deleteMessages(username);
        }
        // 本地SDK 删除会话，但是不删除消息
        EMClient.getInstance().chatManager().deleteConversation(username, false);

        getChatModel().removeUser(username, false);
        Log.e(TAG, "delete num = " + numOfContact);

        return numOfContact;
    }

    /**
     * Reflects the stored auto-login preference, not the SDK's current connection or login state.
     */
    public boolean isUserReady() {
        return PreferenceManager.getInstance().getAutoLogin();
    }

    /**
     * get instance of EMChatRoomManager
     */
    public EMChatRoomManager getChatRoomManager() {
        return getEMClient().chatroomManager();
    }

    /**
     * get instance of EMChatManager
     */
    public EMChatManager getChatManager() {
        return getEMClient().chatManager();
    }

    public Map<String, EaseUser> getUsers() {
        // Loads lazily only when an account has logged in before and nothing is cached yet.
        // notifyUsersChanged runs first so fetches for pending user ids start.
        if(isLoggedInBefore() && userCache == null){
            notifyUsersChanged();
            userCache = chatModel.getContactList();
        }
        // When nothing is cached, a new empty Hashtable is returned on every call, so entries put
        // into it are not kept.
        return userCache == null ? new Hashtable<String, EaseUser>() : userCache;
    }

    /**
     * get instance of EMContactManager
     */
    public EMContactManager getContactManager() {
        return getEMClient().contactManager();
    }

    public String getCurrentUser() {
        // Takes the name from ChatModel, while getCurrentUsername below asks the SDK client. The
        // two come from different sources.
        return getChatModel().getCurrentUsername();
    }

    public String getCurrentUsername() {
        return getEMClient().getCurrentUser();
    }

    /**
     * get instance of EMClient
     */
    public EMClient getEMClient() {
        return EMClient.getInstance();
    }

    /**
     * get instance of EMGroupManager
     */
    public EMGroupManager getGroupManager() {
        return getEMClient().groupManager();
    }

    public EaseAvatarOptions getAvatarOptions() {
        return EaseIM.getInstance().getAvatarOptions();
    }

    public ChatModel getChatModel() {
        // Lazy fallback for callers that arrive before init. init later replaces this model with
        // one built from its own context.
        if (chatModel == null) {
            chatModel = new ChatModel(DemoApplication.getInstance());
        }
        return chatModel;
    }

    public EMPushManager getPushManager() {
        return getEMClient().pushManager();
    }

    public EaseNotifier getNotifier() {
        return EaseIM.getInstance().getNotifier();
    }

    public EaseUser getUser(String username) {
        // A cache miss forces reloadUsers and a second lookup. If the user is still missing, a
        // fetch is requested from userDataHandler, but this call still returns null because the
        // fetch result is not read here.
        EaseUser user = getUsers().get(username);
        if (user == null) {
            reloadUsers();
            user = getUsers().get(username);
            if (user == null) {
                if(userDataHandler != null) {
                    userDataHandler.fetchUser(username);
                }
            }
        }

        // A local rename overrides the nickname on the cached EaseUser object itself. For example,
        // cached nickname "Ann" with local name "Annie" returns the same object now named "Annie".
        String rename = DatabaseManager.getInstance(App.instance()).getLocalName(username);

        if (user != null) {
            if (!TextUtils.isEmpty(rename)) {
                user.setNickname(rename);
            }
        }

        return user;
    }

    /**
     * 聊天模块 初始化
     */
    public synchronized void init(final Context context) {
        // A failed initIm leaves the flag false, so a later call runs the whole setup again.
        if (imInitialized) {
            return;
        }

        // Must come before initIm, because createEmOptions reads its settings from this model.
        chatModel = new ChatModel(context);
        /**
         * initialize the IM SDK
         */
        if (initIm((context))) {
            String currentAccountId = AppConfig.getInstance().getAccountId();
            if (!TextUtils.isEmpty(currentAccountId)) {
                // Lowercasing with Locale.ROOT keeps the database name the same whatever locale
                // the device uses.
                DatabaseManager.getInstance(context).openUserDatabase(currentAccountId.toLowerCase(Locale.ROOT));
            }

            initAlbum(context);
            /**
             * debug mode, you'd better set it to false, if you want release your App officially.
             */
            EMClient.getInstance().setDebugMode(false);

            // register BroadcastReceiver to receive the change of headset
            registerHeadsetReceiver(context);

            // register push callback to support push message notification
            initPushListener(context);

            // initialize providers
            initProviders(context);

            // provide message type
            registerMessageTypes();

            // Set after initIm, so the pending-user fetch inside initIm only sends requests if a
            // handler already exists from an earlier call.
            userDataHandler = UserDataHandler.getInstance();

            // start a worker thread
            worker = new ChatWorker();
            // The thread reference is only checked by logout, which stops the work through
            // worker.setCancelled.
            thread = new Thread(worker);
            thread.start();
        }
    }

    public AppStateManager getManager() {
        // Created on first use; handleLogout calls reset on it.
        if (manager == null) {
            manager = new AppStateManager();

        }
        return manager;
    }

    /**
     * set push listener
     */
    public void initPushListener(final Context context) {
        // Only the main process installs the push listener.
        if (EaseIM.getInstance().isMainProcess(context)) {
            EMPushHelper.getInstance().setPushListener(new PushListener() {

                @Override
                public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
                    AppLog.debug("Push isSupportPush pushType: " + pushType);
                    // FCM counts as supported only when Google Play services reports SUCCESS.
                    // Other push types fall back to the default answer.
                    if (pushType == EMPushType.FCM) {
                        GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(context);
                        if (result != ConnectionResult.SUCCESS) {
                            return false;
                        }
                        return true;
                    }
                    return super.isSupportPush(pushType, pushConfig);

                }

                @Override
                public void onError(EMPushType pushType, long errorCode) {
                    // TODO：可以根据相应的推送 token 错误做出相应的处理
                    AppLog.error("Push client occur a error: " + pushType + " - " + errorCode);
                }
            });
        }
    }

    /**
     * Needs chatModel already set by init or getChatModel.
     */
    public void registerListener(Object listener) {
        chatModel.addListener(listener);
    }

    public boolean isVipAnonymousTelephone() {
        return getChatModel().isVipAnonymousTelephone();
    }

    public boolean isDctFrozen() {
        return getChatModel().isDctFrozen();
    }

    public boolean isLoggedInBefore() {
        return getEMClient().isLoggedInBefore();
    }

    public boolean isImInitialized() {
        return imInitialized;
    }

    public void unregisterListener(Object listener) {
        chatModel.removeListener(listener);
    }

    /**
     * Posts the disconnected state, resets app state and closes the user database. Any exception
     * is logged and swallowed, so the caller's success callback still runs afterwards.
     */
    public void handleLogout() {
        AppLog.debug("logout: onSuccess");
        try {
            App.instance().getAppViewModelProvider().get(LoginVM.class)
                    .getEmLoginSate().postValue(LoginVM.IM_DISCONNECT);
            getManager().reset();
            DatabaseManager.getInstance(DemoApplication.getInstance()).closeDatabase();

        } catch (Exception e) {
            AppLog.debug("logout: onSuccess e: " + e);
        }
        AppLog.debug("logout: onSuccess: " + EMClient.getInstance().isConnected());
    }

    public void exitApp() {
        // Finishes every tracked activity before ending the process, then calls System.exit as a
        // second step.
        List<Activity> activityList = DemoApplication.getInstance().getLifecycleCallbacks().getActivityList();
        if (activityList != null && !activityList.isEmpty()) {
            for (Activity activity : activityList) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * logout
     */
    public void logout() {
        // Unbinds the device token and passes no callback.
        logout(true, null);
    }

    /**
     * logout
     *
     * @param unbindDeviceToken whether you need unbind your device token
     */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        AppLog.debug("logout: " + unbindDeviceToken);

        // The worker is cancelled before the SDK logout starts and is not restarted if logout then
        // fails.
        if (thread != null && worker != null) {
            worker.setCancelled(true);  // worker work 销毁
        }

        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {

            @Override
            public void onSuccess() {
                handleLogout();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

            @Override
            public void onError(int code, String error) {
                AppLog.debug("logout, error:" + error);
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    public void refreshPhoneNumbers() {
        getChatModel().refreshPhoneNumbers();
    }

    public void setAutoLogin(boolean autoLogin) {
        // Writes only the app preference. SDK auto login stays off because initIm disables it.
        PreferenceManager.getInstance().setAutoLogin(autoLogin);
    }

    public void setInitialized(boolean imInitialized) {
        // Setting this to false lets the next init run the full setup again.
        this.imInitialized = imInitialized;
    }

    public void fetchPushType() {
        EMPushHelper.getInstance().getPushType();
    }

    public void notifyUsersChanged() {
        // Requests a fetch for each pending id in order. It does nothing when the list is null or
        // empty, or when no handler exists yet.
        List<String> userIds = chatModel.getPendingUserIds();
        if (userIds != null && userIds.size() >0 && userDataHandler != null) {
            for (int i = 0; i < userIds.size(); i++) {
                userDataHandler.fetchUser(userIds.get(i));
            }
        }
    }

    /** Reloads the users and has the conversation list shown again with them. */
    public void refreshConversations() {
        // The reload comes first so that observers of "contact_change" read the updated cache.
        reloadUsers();
        LiveDataBus.getInstance().with("contact_change").postValue(EaseEvent.create("contact_change", EaseEvent.TYPE.CONTACT));
    }

    public void reloadUsers() {
        // When no account has logged in before, the existing cache is left as it is.
        if (isLoggedInBefore()) {
            userCache = chatModel.getContactList();
        }
    }

    public void saveUsers(List<EaseUser> userList) {
        // Saves to the model only. userCache keeps its old contents until reloadUsers runs.
        chatModel.saveContactList(userList);
    }

    public interface Callback {
        void onResult(boolean result);
    }

}
