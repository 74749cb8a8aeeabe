/*
 * Holds configuration values as plain fields with getters and setters. The durations are longs
 * whose unit is given only by the field name, millis or seconds. dctFrozenHours,
 * topupDistrictCodes and walletTradeDesc stay strings for callers to parse.
 */
package com.pririvan.totalk.vo;

public class ConfigInfoVO {

    /**
     * All three long fields default to 0 when never set. Their units differ: callPushExpireMillis
     * and p2pTimeoutMillis are milliseconds, while nonceExpireSeconds must be multiplied by 1000
     * to compare with them, so 30 seconds becomes 30000.
     */
    private long callPushExpireMillis;
    private String dctFrozenHours;
    private long nonceExpireSeconds;
    private long p2pTimeoutMillis;
    /**
     * A single string; any splitting into separate codes happens outside this class.
     */
    private String topupDistrictCodes;
    private String walletTradeDesc;

    public long getCallPushExpireMillis() {
        return callPushExpireMillis;
    }

    public String getDctFrozenHours() {
        return dctFrozenHours;
    }

    public long getNonceExpireSeconds() {
        return nonceExpireSeconds;
    }

    public long getP2pTimeoutMillis() {
        return p2pTimeoutMillis;
    }

    public String getTopupDistrictCodes() {
        return topupDistrictCodes;
    }

    public String getWalletTradeDesc() {
        return walletTradeDesc;
    }

    public void setCallPushExpireMillis(long callPushExpireMillis) {
        this.callPushExpireMillis = callPushExpireMillis;
    }

    public void setDctFrozenHours(String dctFrozenHours) {
        this.dctFrozenHours = dctFrozenHours;
    }

    public void setNonceExpireSeconds(long nonceExpireSeconds) {
        this.nonceExpireSeconds = nonceExpireSeconds;
    }

    public void setP2pTimeoutMillis(long p2pTimeoutMillis) {
        this.p2pTimeoutMillis = p2pTimeoutMillis;
    }

    public void setTopupDistrictCodes(String topupDistrictCodes) {
        this.topupDistrictCodes = topupDistrictCodes;
    }

    public void setWalletTradeDesc(String walletTradeDesc) {
        this.walletTradeDesc = walletTradeDesc;
    }
}
