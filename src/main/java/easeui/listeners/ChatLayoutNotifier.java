/*
 * A single static hook with an empty body; the listener and the event string are ignored.
 */
package easeui.listeners;

import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;

public final class ChatLayoutNotifier {

    public static void notifyLayoutEvent(OnChatLayoutListener listener, String event) {
    }
}
