/*
 * Carries an activity message's fields as plain strings with matching getters and setters and no
 * logic between them.
 */
package com.pririvan.totalk.vo;

public class ActivityMsgVO {
    private String activity_url;
    /**
     * Kept as a String, so no parsing or range check of the expiry happens here; any comparison
     * with a clock is left to the code that reads it.
     */
    private String expire;
    private String mini_url; //活动的小图片url
    private String msgFrom;
    /**
     * Stored unchecked, like msgFrom; returns null if never set.
     */
    private String msgId;

    public String getActivity_url() {
        return activity_url;
    }

    public String getExpire() {
        return expire;
    }

    public String getMini_url() {
        return mini_url;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setActivity_url(String activity_url) {
        this.activity_url = activity_url;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setMini_url(String mini_url) {
        this.mini_url = mini_url;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
