/*
 * Runs a polling loop on its own thread. It takes the queued usernames from UserDataHandler,
 * waiting at most one second each time, and hands each non-empty batch to fetchAndStore. It stops
 * when cancelled is set or when the thread is interrupted.
 */
package com.pririvan.totalk.chat.common.utils;

/**
 * The chat module's worker thread: fetches the users queued in UserDataHandler until cancelled.
 */
public class ChatWorker implements Runnable {

    /**
     * Volatile so that a setCancelled call from another thread is seen by the loop. The loop sees
     * it within about one wait, at most 1000 ms.
     */
    private volatile boolean cancelled;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void run() {
        UserDataHandler handler = UserDataHandler.getInstance();
        while (!cancelled) {
            try {
                String[] usernames = handler.takePending(1000);
                // Cancelled is checked again here because it may have been set while takePending
                // was waiting.
                if (usernames.length > 0 && !cancelled) {
                    handler.fetchAndStore(usernames);
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the thread instead of looping again.
                return;
            }
        }
    }
}
