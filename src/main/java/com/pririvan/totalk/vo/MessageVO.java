/*
 * Plain mutable holder for a message's title, body text and send time, read and written only
 * through getters and setters, with a toString that prints all three fields.
 */
package com.pririvan.totalk.vo;

public class MessageVO {
    //标题
    private String title;
    //内容
    private String msg;
    //消息发送时间
    private long createTime;

    public long getCreateTime() {
        return createTime;
    }

    public String getMsg() {
        return msg;
    }

    public String getTitle() {
        return title;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // The long createTime is printed inside single quotes like the two strings, e.g.
        // createTime='1500' for 1500.
        return "MessageVO{" +
                "title='" + title + '\'' +
                ", msg='" + msg + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
