/*
 * Wraps a single pushType string with a getter and setter, and the value is not checked.
 */
package com.pririvan.totalk.vo;

public class PushTypeVO {
    private String pushType;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }
}
