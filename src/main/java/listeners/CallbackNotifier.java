package listeners;

import com.hyphenate.EMCallBack;

/**
 * No-op handlers for EMCallBack callbacks.
 */
public final class CallbackNotifier {

    /**
     * The callback is never invoked, whatever the code or error.
     */
    public static void notifyCallback(EMCallBack callback, int code, String error) {
    }
}
