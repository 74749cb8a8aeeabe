/*
 * Holds one call entry: start and end times, callee mobile number, an app call id, an expiry time,
 * and a string flag for whether a recording exists. The flag is exposed only through
 * sIsRecordExists, which turns the stored string into a boolean.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

public class RecordsVO {

    private long callStartTime;
    private String calleeMobile;
    private long callEndTime;
    private String appCallId;
    private String isRecordExists;
    /**
     * callStartTime, callEndTime and expireTime are longs with no unit fixed here, and each reads
     * 0 until it is set.
     */
    private long expireTime;
    public String getAppCallId() {
        return appCallId;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public String getCalleeMobile() {
        return calleeMobile;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Returns true only for exactly "Y". null, "N", "y" or any other value gives false.
     */
    public boolean sIsRecordExists() {
        return TextUtils.equals("Y",isRecordExists);
    }

    public void setAppCallId(String appCallId) {
        this.appCallId = appCallId;
    }

    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public void setCalleeMobile(String calleeMobile) {
        this.calleeMobile = calleeMobile;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setIsRecordExists(String isRecordExists) {
        this.isRecordExists = isRecordExists;
    }
}
