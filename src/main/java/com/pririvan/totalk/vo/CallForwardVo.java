package com.pririvan.totalk.vo;

/**
 * A call-forwarding rule of the GoIP device (/account/callForward/execute): status "0" is on, "1" off; phoneNum is the number calls go to.
 */
public class CallForwardVo {

    private String status;
    private String phoneNum;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public String toString() {
        return "CallForwardVo{" +
                "status=" + status +
                ", phoneNum=" + phoneNum +
                '}';
    }
}
