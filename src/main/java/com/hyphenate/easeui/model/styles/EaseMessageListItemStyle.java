package com.hyphenate.easeui.model.styles;

/**
 * How chat rows show: whether the sender's avatar and nickname are shown.
 */
public class EaseMessageListItemStyle {

    private boolean showAvatar = true;
    private boolean showNickname;

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public boolean isShowNickname() {
        return showNickname;
    }

    public void setShowNickname(boolean showNickname) {
        this.showNickname = showNickname;
    }
}
