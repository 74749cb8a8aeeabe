package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;

/**
 * Stand-in for the Hyphenate chat SDK's EMContactManager: the logged-in user's contacts and
 * block list in the stand-in chat service. A contact request is taken at once by both sides.
 */
public class EMContactManager {

    private final EMChatService service = EMChatService.INSTANCE;

    EMContactManager() {
    }

    private String loggedInUser() throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        }
        return user;
    }

    public void aysncGetAllContactsFromServer(EMValueCallBack<java.util.List<String>> callback) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            service.error(callback, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        synchronized (service) {
            service.success(callback, new ArrayList<>(service.contactsOf(user)));
        }
    }

    public void aysncGetBlackListFromServer(EMValueCallBack<java.util.List<String>> callback) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            service.error(callback, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        synchronized (service) {
            service.success(callback, new ArrayList<>(service.blackListOf(user)));
        }
    }

    /**
     * The reason is not read here, while the SDK sends it to the invited user with the contact
     * request.
     */
    public void addContact(String username, String reason) throws HyphenateException {
        String user = loggedInUser();
        if (!service.hasAccount(username)) {
            throw new HyphenateException(EMError.USER_NOT_FOUND, "user not found");
        }
        synchronized (service) {
            service.contactsOf(user).add(username);
            service.contactsOf(username).add(user);
        }
    }

    /** Blocks the user: their messages no longer reach the logged-in user. */
    public void addUserToBlackList(String username, boolean both) throws HyphenateException {
        String user = loggedInUser();
        synchronized (service) {
            service.blackListOf(user).add(username);
        }
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        String user = loggedInUser();
        synchronized (service) {
            service.blackListOf(user).remove(username);
        }
    }
}
