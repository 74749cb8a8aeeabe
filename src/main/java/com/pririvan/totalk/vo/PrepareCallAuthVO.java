/*
 * Mutable holder for the reply to a general permission check made before a call: two call length
 * limits in minutes plus two identifiers of the callee, each with a plain getter and setter and no
 * validation.
 */
package com.pririvan.totalk.vo;

/**
 * 通用权限校验回包参数
 */
public class PrepareCallAuthVO {
    // 最大点对点通话时长；单位分钟
    private int p2pMaxCallMinutes;
    // 最大点对电话通话时长；单位分钟
    private int p2phoneMaxCallMinutes;
    // 被呼叫方的全球手机号
    private String calleeGlobalMobileNo;
    // 被呼叫方的飞语账户ID
    private String fyAccountId;

    public String getCalleeGlobalMobileNo() {
        return calleeGlobalMobileNo;
    }

    public String getFyAccountId() {
        return fyAccountId;
    }

    /**
     * Limits are int minutes, and nothing here rejects zero or negative values.
     */
    public int getP2pMaxCallMinutes() {
        return p2pMaxCallMinutes;
    }

    public int getP2phoneMaxCallMinutes() {
        return p2phoneMaxCallMinutes;
    }

    /**
     * Stored as given, and null is accepted.
     */
    public void setCalleeGlobalMobileNo(String calleeGlobalMobileNo) {
        this.calleeGlobalMobileNo = calleeGlobalMobileNo;
    }

    public void setFyAccountId(String fyAccountId) {
        this.fyAccountId = fyAccountId;
    }

    public void setP2pMaxCallMinutes(int p2pMaxCallMinutes) {
        this.p2pMaxCallMinutes = p2pMaxCallMinutes;
    }

    public void setP2phoneMaxCallMinutes(int p2phoneMaxCallMinutes) {
        this.p2phoneMaxCallMinutes = p2phoneMaxCallMinutes;
    }
}
