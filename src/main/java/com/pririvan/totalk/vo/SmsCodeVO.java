package com.pririvan.totalk.vo;

/**
 * The server's answer to a code request: the channel the code goes out on ("91022" through the SMS
 * SDK, "91027" by SMS, "91028" by voice call).
 */
public class SmsCodeVO {

    public String channel;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
