/*
 * Static entry point that runs contact syncs and pushed-message handling on one shared cached
 * thread pool, so callers return immediately while the work runs on pooled threads.
 */
package com.pririvan.totalk.business;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageTaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private MessageTaskExecutor() {}

    public static void startContactUpdate(Context context) {
        ContactUpdater contactUpdater = new ContactUpdater(context);
        EXECUTOR.execute(contactUpdater);
    }

    public static void handleMessageBody(String msgBody) {
        NoAckMessageTask task = new NoAckMessageTask(msgBody);
        EXECUTOR.execute(task);
    }
}
