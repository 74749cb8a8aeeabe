/*
 * Each method's body is empty, so received, command, read, delivered, recalled, updated and
 * cleared message events routed here never reach the EMMessageListener.
 */
package listeners;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * No-op handlers for EMMessageListener callbacks.
 */
public final class MessageNotifier {

    /**
     * The raw List parameter is unchecked, so a list of any element type compiles.
     */
    public static void notifyMessagesReceived(EMMessageListener listener, List messages) {
    }

    public static void notifyCmdMessagesReceived(EMMessageListener listener, List messages) {
    }

    /**
     * Marked deprecated, so callers get a compiler warning; like the others, it ignores the
     * message and the extra Object.
     */
    @Deprecated
    public static void notifyMessageStatusChanged(EMMessageListener listener, EMMessage message,
                                                  Object object) {
    }

    public static void notifyMessagesRead(EMMessageListener listener, List messages) {
    }

    public static void notifyMessagesDelivered(EMMessageListener listener, List messages) {
    }

    public static void notifyMessagesRecalled(EMMessageListener listener, List messages) {
    }

    public static void notifyMessagesUpdated(EMMessageListener listener, List messages) {
    }

    public static void notifyMessagesCleared(EMMessageListener listener) {
    }
}
