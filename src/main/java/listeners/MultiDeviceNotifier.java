/*
 * Its one method drops the event code, the device and the extension list without reaching the
 * EMMultiDeviceListener.
 */
package listeners;

import com.hyphenate.EMMultiDeviceListener;

import java.util.List;

/**
 * No-op handlers for EMMultiDeviceListener callbacks.
 */
public final class MultiDeviceNotifier {

    public static void notifyDeviceEvent(EMMultiDeviceListener listener, int event,
                                         String device, List extensions) {
    }
}
