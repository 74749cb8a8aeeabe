/*
 * Thin bridge to the app-wide LiveDataBus singleton. Each event is posted onto the channel named
 * by its own event field, and listeners reach that bus through getMessageChange.
 */
package com.pririvan.totalk.chat.section.chat.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.hyphenate.easeui.model.EaseEvent;

public class MessageViewModel extends AndroidViewModel {

    private LiveDataBus messageObservable;

    public MessageViewModel(@NonNull Application application) {
        super(application);
        messageObservable = LiveDataBus.getInstance();
    }

    public LiveDataBus getMessageChange() {
        return messageObservable;
    }

    public void setMessageChange(EaseEvent change) {
        messageObservable.getChannel(change.event).postValue(change);
    }
}
