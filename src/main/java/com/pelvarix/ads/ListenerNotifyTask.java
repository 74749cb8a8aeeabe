/*
 * Runnable that calls onAdNotify on the owner's listener with the owner, or does nothing when that
 * listener is null.
 */
package com.pelvarix.ads;

/**
 * 监听NotifyTask
 */
class ListenerNotifyTask implements Runnable {
    final AdController owner;


    ListenerNotifyTask(AdController adController) {
        owner = adController;
    }


    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onAdNotify(owner);
        }
    }
}
