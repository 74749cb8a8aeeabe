/*
 * A plain holder of five fields, with one getter and one setter each and no checks. threadId and
 * read are int and date is a long; a new instance starts with its numbers at 0 and its strings at
 * null.
 */
package com.pririvan.totalk.vo;

/**
 * One row of the device SMS thread list: the thread's address, last message, its time and read flag.
 */
public class CoversationListVO {

    private int threadId;
    private String address;
    private String body;
    private long date;
    private int read;

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, including the whole body, and null strings
        // appear as "null".
        return "CoversationListVO{" +
                "threadId=" + threadId +
                ", address=" + address +
                ", body=" + body +
                ", date=" + date +
                ", read=" + read +
                '}';
    }
}
