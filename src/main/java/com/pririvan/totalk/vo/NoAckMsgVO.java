/*
 * Holds one message waiting for acknowledgement as five mutable fields behind plain accessors.
 * Nothing is checked or derived, so an unset String reads as null and an unset time as 0. toString
 * joins all five fields into one line.
 */
package com.pririvan.totalk.vo;

/**
 * A message the server holds until the app acknowledges it (/msg/v2/fetchNoAckMsg): type is the push type (goip_sms_push, system_msg_push, missed_call_push, dct_assistant_push).
 */
public class NoAckMsgVO {

    private String id;
    private String type;
    private String from;
    private String content;
    /**
     * A long, so a missing time reads 0 rather than null.
     */
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the word "null", and content is printed in
        // full, so a long body gives a long line.
        return "NoAckMsgVO{" +
                "id=" + id +
                ", type=" + type +
                ", from=" + from +
                ", content=" + content +
                ", time=" + time +
                '}';
    }
}
