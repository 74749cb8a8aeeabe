/*
 * Content observer that only logs each change callback; it does not act on contact data.
 */
package com.pririvan.totalk.business;

import android.database.ContentObserver;
import android.os.Handler;

import com.pririvan.totalk.util.Logger;

/**
 * 监听联系人变化
 */
public class ContactObserver extends ContentObserver {

    public ContactObserver() {
        // new Handler() binds to the calling thread's Looper, so this must be built on a thread
        // that has one, such as the main thread.
        super(new Handler());
    }

    @Override
    public void onChange(boolean selfChange) {
        Logger.debug("ContactUpdateObserver, onChange, selfChange:" + selfChange);
    }
}
