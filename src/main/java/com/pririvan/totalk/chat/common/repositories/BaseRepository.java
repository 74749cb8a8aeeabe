package com.pririvan.totalk.chat.common.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMContactManager;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.easeui.manager.EaseThreadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat repositories' base: the chat SDK's managers, a thread for login steps (one at a time,
 * in order), background work, and wrapping a value as LiveData.
 */
public class BaseRepository {

    private static final ExecutorService LOGIN_THREAD = Executors.newSingleThreadExecutor();

    public EMChatManager getConversationManager() {
        return EMClient.getInstance().chatManager();
    }

    public EMContactManager getContactManager() {
        return EMClient.getInstance().contactManager();
    }

    public EMGroupManager getGroupManager() {
        return EMClient.getInstance().groupManager();
    }

    /** Loads the logged-in user's conversations and groups. */
    public void prepareSession() {
        getConversationManager().loadAllConversations();
        getGroupManager().loadAllGroups();
    }

    public void runOnLoginThread(Runnable runnable) {
        LOGIN_THREAD.execute(runnable);
    }

    public void runInBackground(Runnable runnable) {
        EaseThreadManager.getInstance().runOnIOThread(runnable);
    }

    public <T> LiveData<T> toLiveData(T value) {
        MutableLiveData<T> liveData = new MutableLiveData<>();
        liveData.postValue(value);
        return liveData;
    }
}
