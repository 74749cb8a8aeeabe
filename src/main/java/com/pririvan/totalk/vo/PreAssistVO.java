/*
 * Mutable holder for four strings: canAssist, isVip, phoneNum and isNew. The flag-like fields stay
 * strings that this class never interprets, so any value, null included, is returned exactly as
 * set.
 */
package com.pririvan.totalk.vo;

public class PreAssistVO {
    private String canAssist;
    private String isVip;
    private String phoneNum;
    private String isNew;

    public String getCanAssist() {
        return canAssist;
    }

    public String getIsNew() {
        return isNew;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setCanAssist(String canAssist) {
        this.canAssist = canAssist;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
