/*
 * Records the latest NativeEvent, error code and failure message for a NativeAdController and
 * forwards failed, loaded and clicked events to that controller's listener. The controller is held
 * through a WeakReference, so once it has been collected, notifications stop without error.
 * updateStatus is the only method here that notifies the listener; the plain setters change state
 * silently.
 */
package com.briletix.adfalcon.android.sdk.nativead.mngr;

import ads2.NativeAdController;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.nativead.NativeAdListener2;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.lang.ref.WeakReference;

public class NativeAdStatus {
    NativeEvent status;
    AdErrorCode errorCode;
    String statusMessage;
    WeakReference<NativeAdController> controllerRef;

    public NativeAdStatus(NativeAdController controller) {
        this.controllerRef = new WeakReference<NativeAdController>(controller);
        // Status starts as null and the error code as NONE until the first updateStatus.
        this.errorCode = AdErrorCode.NONE;
    }

    private void notifyListener(String message, AdErrorCode error) throws Exception {
        NativeAdController controller = this.controllerRef == null ? null : this.controllerRef.get();
        if (controller == null) {
            return;
        }
        DebugLog.logWarning("status changed: " + this.getStatus() + "" + (this.getStatus() == NativeEvent.failed ? ", Error: " + message : ""));
        NativeAdListener2 listener = controller.getListener();
        // Other events, such as loading, are only logged and never reach the listener.
        if (listener != null) {
            if (this.getStatus() == NativeEvent.failed) {
                listener.onError(message, error);
            } else if (this.getStatus() == NativeEvent.loaded) {
                listener.onLoaded();
            } else if (this.getStatus() == NativeEvent.clicked) {
                listener.onClicked();
            }
        } else {
            DebugLog.logWarning("listenerController is null");
        }
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public NativeAdController getController() {
        return this.controllerRef.get();
    }

    public void setController(NativeAdController controller) {
        this.controllerRef = new WeakReference<NativeAdController>(controller);
    }

    public void setErrorCode(AdErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * For example, updateStatus(failed, "timeout", null) stores error code NONE and message
     * "timeout", while updateStatus(loaded, "x", null) clears the message to "".
     */
    public void updateStatus(NativeEvent status, String message, AdErrorCode error) throws Exception {
        this.status = status;
        if (error == null) {
            this.setErrorCode(AdErrorCode.NONE);
        } else {
            this.setErrorCode(error);
        }
        if (status == NativeEvent.failed) {
            this.setStatusMessage(message);
        } else {
            this.setStatusMessage("");
        }
        // State is updated before the listener is notified, so callbacks see the new status
        // through getStatus.
        this.notifyListener(message, error);
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public NativeEvent getStatus() {
        return this.status;
    }

    public AdErrorCode getErrorCode() {
        return this.errorCode;
    }
}
