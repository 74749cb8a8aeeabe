/*
 * Each method returns at once without touching its EMConnectionListener, so status changes,
 * connects and disconnects passed here never reach it.
 */
package listeners;

import com.hyphenate.EMConnectionListener;

/**
 * No-op handlers for connection status listener callbacks.
 */
public final class ConnectionNotifier {

    public static void notifyConnectionChanged(EMConnectionListener listener, int status) {
    }

    public static void notifyConnected(EMConnectionListener listener) {
    }

    public static void notifyDisconnected(EMConnectionListener listener) {
    }
}
