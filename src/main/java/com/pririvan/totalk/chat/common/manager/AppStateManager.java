package com.pririvan.totalk.chat.common.manager;

import com.pririvan.totalk.chat.common.utils.UserDataHandler;

/**
 * The state of the chat session that must not outlive it: reset when the IM account logs out.
 */
public class AppStateManager {

    /** Drops the users still queued for fetching. */
    public void reset() {
        UserDataHandler.getInstance().clear();
    }
}
