/*
 * Both methods ignore their arguments, so group updates and status changes, including the isAdmin
 * flag, are not forwarded to the EMGroupChangeListener.
 */
package listeners;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMGroup;

/**
 * No-op handlers for EMGroupChangeListener callbacks.
 */
public final class GroupChangeNotifier {

    public static void notifyGroupUpdated(EMGroupChangeListener listener, EMGroup group) {
    }

    public static void notifyGroupStatusChanged(EMGroupChangeListener listener, EMGroup group,
                                                boolean isAdmin) {
    }
}
