package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

/**
 * Stand-in for the Hyphenate chat SDK's EMClient: accounts and the session of the logged-in user
 * in the stand-in chat service (EMChatService, in this process), and its managers. No server
 * address is used: the service runs here.
 */
public class EMClient {

    private static final EMClient INSTANCE = new EMClient();

    private final EMChatService service = EMChatService.INSTANCE;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMPushManager pushManager = new EMPushManager();
    private final EMUserInfoManager userInfoManager = new EMUserInfoManager();
    private EMOptions options = new EMOptions();
    private volatile String currentUser;
    private boolean debugMode;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, EMOptions options) {
        this.options = options == null ? new EMOptions() : options;
    }

    public EMOptions getOptions() {
        return options;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    public EMUserInfoManager userInfoManager() {
        return userInfoManager;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Registers an account; synchronous, as in the SDK. */
    public void createAccount(String username, String password) throws HyphenateException {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "username or password is empty");
        }
        synchronized (service) {
            if (service.hasAccount(username)) {
                throw new HyphenateException(EMError.USER_ALREADY_EXIST, "user already exist");
            }
            service.createAccount(username, password);
        }
    }

    public void login(String username, String password, EMCallBack callback) {
        if (currentUser != null) {
            service.error(callback, EMError.USER_ALREADY_LOGIN, "user already login");
        } else if (!service.hasAccount(username)) {
            service.error(callback, EMError.USER_NOT_FOUND, "user not found");
        } else if (!service.checkPassword(username, password)) {
            service.error(callback, EMError.USER_AUTHENTICATION_FAILED, "invalid password");
        } else {
            currentUser = username;
            service.success(callback);
            service.handOver(username);
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        service.success(callback);
    }

    /** Ends the session; 0 when done. */
    public int logout(boolean unbindToken) {
        String user = currentUser;
        if (user != null && unbindToken) {
            service.setPushToken(user, null);
        }
        currentUser = null;
        return 0;
    }

    /** Whether a session is kept (a login not yet logged out). */
    public boolean isLoggedInBefore() {
        // currentUser is held only in memory, so this turns false once the process restarts; the
        // Hyphenate SDK remembers a login across restarts when auto-login is on.
        return currentUser != null;
    }

    public boolean isConnected() {
        // The same test as isLoggedInBefore, since no network is involved; in the Hyphenate SDK
        // this follows the link to its server and can be false while a session is kept.
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void sendFCMTokenToServer(String token) {
        String user = currentUser;
        if (user != null) {
            service.setPushToken(user, token);
        }
    }

    public void sendHMSPushTokenToServer(String token) {
        String user = currentUser;
        if (user != null) {
            service.setPushToken(user, token);
        }
    }
}
