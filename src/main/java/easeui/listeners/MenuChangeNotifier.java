/*
 * One static hook with an empty body; neither the listener nor the PopupWindow is touched when it
 * runs.
 */
package easeui.listeners;

import android.widget.PopupWindow;

import com.hyphenate.easeui.modules.chat.interfaces.OnMenuChangeListener;

public final class MenuChangeNotifier {

    public static void notifyMenuShown(OnMenuChangeListener listener, PopupWindow window) {
    }
}
