/*
 * Plain value holder for a server reply: a message id, a numeric result code with its message, and
 * a string payload, read and written through getters and setters.
 */
package com.pririvan.tkmob.vo;

import androidx.annotation.Keep;

@Keep
public class ResponseVO {

    private String msgId;

    private int resultCode;

    private String resultMsg;

    private String payload;

    public String getMsgId() {
        return msgId;
    }

    public String getPayload() {
        return payload;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * Zero means success, and because resultCode defaults to 0, an instance whose code was never
     * set also reports success.
     */
    public boolean isSuccess() {
        return (0 == resultCode);
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    @Override
    public String toString() {
        return "msgId='"
                + msgId
                + ", resultCode="
                + resultCode
                + ", resultMsg="
                + resultMsg
                + ", payload="
                + payload;
    }
}
