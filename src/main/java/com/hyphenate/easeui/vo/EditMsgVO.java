/*
 * Carries a message id, its replacement text and a long time; the fields are public, so callers
 * can set them directly as well as through the setters.
 */
package com.hyphenate.easeui.vo;

public class EditMsgVO {
    public String getMsgId() {
        return msgId;
    }

    public String getNewString() {
        return newString;
    }

    public long getTime() {
        return time;
    }

    public String msgId;
    public String newString;
    public long time;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setNewString(String newString) {
        this.newString = newString;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
