/*
 * Holds four values with plain accessors: id, content and caller as strings, plus a long time.
 * toString prints all four.
 */
package com.pririvan.totalk.vo;

public class PushMsgMissedCallVO {
    private String id;
    private String content;
    private String caller;
    /**
     * time is a primitive long, so it reads 0 until set, and this class does not fix its unit.
     */
    private long time;

    public String getCaller() {
        return caller;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "PushMsgMissedCallVO{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", caller='" + caller + '\'' +
                ", time=" + time +
                '}';
    }
}
