/*
 * Holds three results for the conversation list screen, each a private MutableLiveData handed out
 * typed as LiveData, so that observers can read them but not set them.
 */
package com.pririvan.totalk.chat.section.conversation.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;
import com.pririvan.totalk.chat.common.net.Resource;

import java.util.List;

/**
 * The results the conversation list screen observes: conversations deleted, conversations read,
 * and a loaded list of conversations.
 */
public class ConversationListViewModel extends AndroidViewModel {

    private final MutableLiveData<Resource<Boolean>> deleteObservable = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> readObservable = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<EaseConversationInfo>>> conversationInfoObservable = new MutableLiveData<>();

    public ConversationListViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Each getter returns the same instance every time, so an observer added after a value was set
     * still receives the latest value.
     */
    public LiveData<Resource<Boolean>> getDeleteObservable() {
        return deleteObservable;
    }

    public LiveData<Resource<Boolean>> getReadObservable() {
        return readObservable;
    }

    public LiveData<Resource<List<EaseConversationInfo>>> getConversationInfoObservable() {
        return conversationInfoObservable;
    }
}
