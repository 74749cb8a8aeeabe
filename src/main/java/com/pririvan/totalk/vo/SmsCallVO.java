package com.pririvan.totalk.vo;

/**
 * The call that carries an SMS from the chat screen: the dialled number, the call state the call
 * events move it through (2 dialling, 7 connected, 8 done) and the id of the chat message it sends.
 */
public class SmsCallVO {
    private String number;
    private Integer callState;
    private String msgId;

    public SmsCallVO(String number, Integer callState, String msgId) {
        this.number = number;
        this.callState = callState;
        this.msgId = msgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getCallState() {
        return callState;
    }

    public void setCallState(Integer callState) {
        this.callState = callState;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
