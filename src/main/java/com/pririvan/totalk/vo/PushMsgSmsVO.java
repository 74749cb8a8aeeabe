/*
 * Carries one SMS push as four mutable fields with plain accessors, and a toString that joins
 * them. Nothing is checked, so unset strings read as null and an unset time as 0.
 */
package com.pririvan.totalk.vo;

/**
 * GoIP SMS push content: the sender, the text and its time.
 */
public class PushMsgSmsVO {

    private String id;
    private String from;
    private String content;
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        // A null field prints as the word "null" through string concatenation.
        return "PushMsgSmsVO{" +
                "id=" + id +
                ", from=" + from +
                ", content=" + content +
                ", time=" + time +
                '}';
    }
}
