/*
 * Holds the parameters of one dial attempt: call id, callee, minute limit, codec, fee rate and
 * unit, display and anonymity values, device id, a data string and a record flag. Values stay as
 * received except isRecord, which isRecord() turns into a boolean.
 */
package com.pririvan.totalk.vo;

public class DialInfoBean {
    private String appCallId;
    private String callee;
    private int maxCallMinute;
    /**
     * Held as a String flag; only the exact value "Y" counts as true, and no getter returns the
     * raw value.
     */
    private String isRecord;
    private String data;
    private String codec;
    private String feeRate;
    private String display;
    /**
     * Also a String, but unlike isRecord it is not converted to a boolean; getIsAnonymous returns
     * it as stored.
     */
    private String isAnonymous;
    private String unit;
    private String deviceId;

    public String getAppCallId() {
        return appCallId;
    }

    public String getCallee() {
        return callee;
    }

    public String getCodec() {
        return codec;
    }

    public String getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplay() {
        return display;
    }

    public String getFeeRate() {
        return feeRate;
    }

    public String getIsAnonymous() {
        return isAnonymous;
    }

    public int getMaxCallMinute() {
        return maxCallMinute;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Case-sensitive and null-safe: "Y" gives true, while "y", "N", "" and null all give false.
     */
    public boolean isRecord() {
        return "Y".equals(isRecord);
    }

    public void setAppCallId(String appCallId) {
        this.appCallId = appCallId;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setFeeRate(String feeRate) {
        this.feeRate = feeRate;
    }

    public void setIsAnonymous(String isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public void setIsRecord(String isRecord) {
        this.isRecord = isRecord;
    }

    public void setMaxCallMinute(int maxCallMinute) {
        this.maxCallMinute = maxCallMinute;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // The text covers callee, maxCallMinute, isRecord, data, codec and feeRate. appCallId,
        // display, isAnonymous, unit and deviceId are not printed.
        return "DialInfoBean{" +
                "callee='" + callee + '\'' +
                ", maxCallMinute=" + maxCallMinute +
                ", isRecord='" + isRecord + '\'' +
                ", data='" + data + '\'' +
                ", codec='" + codec + '\'' +
                ", feeRate='" + feeRate + '\'' +
                '}';
    }
}
