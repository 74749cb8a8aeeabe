package com.hyphenate.easeui.model;

import android.content.Context;

import com.hyphenate.EMMessageListener;

/**
 * The app's handler of incoming messages and commands (the app's ChatPresenter extends it).
 * EaseIM registers it with the chat service when it is added.
 */
public abstract class EaseChatPresenter implements EMMessageListener {

    protected Context context;

    public void attachApp(Context context) {
        this.context = context;
    }
}
