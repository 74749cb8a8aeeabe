/*
 * Plain holder of a call number string and a long expiry time, each read and written through
 * getters and setters without checks.
 */
package com.hyphenate.easeui.vo;

public class ChatRoomGroupExtVO {
    public String getCallNumber() {
        return callNumber;
    }

    public long getExpireTime() {
        return expireTime;
    }

    private String callNumber;
    private long expireTime;

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
