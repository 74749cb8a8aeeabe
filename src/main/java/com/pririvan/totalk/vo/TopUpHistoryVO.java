/*
 * Describes one past top-up as serializable plain fields: when it was made, the local and global
 * numbers, the provider, the currency, the amounts, the charge and the status. Every field is a
 * String. Only getPt changes what it returns; every other getter hands back the stored value, null
 * included.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

import java.io.Serializable;

public class TopUpHistoryVO implements Serializable {

    /**
     * Kept as text, unlike the long time fields in UserActivitiesVO and VipInfoVO; nothing here
     * parses it.
     */
    private String createdTime;
    private String currency;
    private String dct;
    private String districtCode;
    private String flowId;
    private String globalMobileNo;
    private String mobileNo;
    private String pin;
    private String providerCode;
    private String providerName;
    private String pt;
    private String receive;
    /**
     * Amounts such as receive and serviceCharge stay as raw strings, with no default or numeric
     * check.
     */
    private String serviceCharge;
    private String status;

    public String getCreatedTime() {
        return createdTime;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDct() {
        return dct;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getGlobalMobileNo() {
        return globalMobileNo;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getPin() {
        return pin;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Null and empty both read as "0", so callers that parse or display it always get text. For
     * example, setPt("") followed by getPt() gives "0", while "15" gives "15".
     */
    public String getPt() {
        return TextUtils.isEmpty(pt) ? "0" : pt;
    }

    public String getReceive() {
        return receive;
    }

    public String getServiceCharge() {
        return serviceCharge;
    }

    public String getStatus() {
        return status;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDct(String dct) {
        this.dct = dct;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setGlobalMobileNo(String globalMobileNo) {
        this.globalMobileNo = globalMobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Stores the raw value, null included; the "0" default is applied only when reading.
     */
    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setReceive(String receive) {
        this.receive = receive;
    }

    public void setServiceCharge(String serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
