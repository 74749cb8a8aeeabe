package com.hyphenate.easeui.modules.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the items of the message long-press menu; the chat fragment hides the ones that do not
 * apply to a message before the menu shows.
 */
public class EasePopupWindowHelper {
    private final List<MenuItemBean> items = new ArrayList<>();

    public void addItemMenu(MenuItemBean item) {
        for (MenuItemBean old : items) {
            if (old.getItemId() == item.getItemId()) {
                return;
            }
        }
        items.add(item);
    }

    public MenuItemBean findItem(int itemId) {
        for (MenuItemBean item : items) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    public void findItemVisible(int itemId, boolean visible) {
        MenuItemBean item = findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /** Shows every item again before the menu of the next message. */
    public void showAllItems() {
        for (MenuItemBean item : items) {
            item.setVisible(true);
        }
    }

    /** The items to show, in their order. */
    public List<MenuItemBean> getVisibleItems() {
        List<MenuItemBean> visibleItems = new ArrayList<>();
        for (MenuItemBean item : items) {
            if (item.isVisible()) {
                visibleItems.add(item);
            }
        }
        Collections.sort(visibleItems, Comparator.comparingInt(MenuItemBean::getOrder));
        return visibleItems;
    }
}
