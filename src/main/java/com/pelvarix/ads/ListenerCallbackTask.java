/*
 * Runnable that reports a stored result code to the owner's listener through onAdResult, passing
 * the owner along; nothing happens when the listener is null.
 */
package com.pelvarix.ads;

/**
 * 回调监听任务
 */
class ListenerCallbackTask implements Runnable {
    final AdRequest.ResultCode result;
    final AdController owner;


    ListenerCallbackTask(AdController adController, AdRequest.ResultCode resultCode) {
        owner = adController;
        result = resultCode;
    }


    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onAdResult(owner, result);
        }
    }
}
