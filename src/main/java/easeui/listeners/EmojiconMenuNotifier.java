/*
 * One static hook with an empty body; the given menu listener is never called.
 */
package easeui.listeners;

import com.hyphenate.easeui.modules.chat.interfaces.EaseEmojiconMenuListener;

public final class EmojiconMenuNotifier {

    public static void notifyEmojiconMenu(EaseEmojiconMenuListener listener) {
    }
}
