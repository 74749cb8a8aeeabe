/*
 * Holds one item of the long-press menu. Its group, item id, order and title are fixed by the
 * constructor. A visible flag starts true and can be toggled. An icon resource id stays 0 until
 * setResourceId is called.
 */
package com.hyphenate.easeui.modules.menu;

/**
 * One item of the message long-press menu: its group, id, order and title.
 */
public class MenuItemBean {
    private final int groupId;
    private final int itemId;
    private final int order;
    private final String title;
    private boolean visible = true;
    private int resourceId;

    public MenuItemBean(int groupId, int itemId, int order, String title) {
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * The sort key of the visible items; a lower order comes first.
     */
    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** The icon drawable of the item. */
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
