package com.pririvan.totalk.vo;

/**
 * The answer to sending an SMS from a chat: the id (sid) the server gave the message.
 */
public class SendSmsVO {
    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
