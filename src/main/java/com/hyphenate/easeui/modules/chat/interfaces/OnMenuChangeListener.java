package com.hyphenate.easeui.modules.chat.interfaces;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;

/** The long-press menu of a message. */
public interface OnMenuChangeListener {
    /** Before the menu of the message shows: hide the items that do not apply. */
    void onPreMenu(EasePopupWindowHelper helper, EMMessage message);

    /** An item was clicked; true when the screen handled it. */
    boolean onMenuItemClick(MenuItemBean item, EMMessage message);
}
