/*
 * Plain holder of three conversation extension values: a country string, an SMS flag and a top
 * time kept as a string rather than a number, each set and read without checks.
 */
package com.hyphenate.easeui.vo;

public class ConversationExtFieldVO {
    public String getFromCountry() {
        return fromCountry;
    }

    public boolean isSms() {
        return isSms;
    }

    public String getTopTime() {
        return topTime;
    }

    private String fromCountry;
    private boolean isSms;
    private String topTime;

    public void setFromCountry(String fromCountry) {
        this.fromCountry = fromCountry;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }

    public void setTopTime(String topTime) {
        this.topTime = topTime;
    }
}
