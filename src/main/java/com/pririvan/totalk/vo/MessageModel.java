/*
 * Mutable record of one message: a numeric id, an origin id, an integer type code, an address, a
 * long date, a body, and a status code with a visibility flag. isOutbox derives direction from
 * msgType alone. toString lists every field except originId.
 */
package com.pririvan.totalk.vo;

public class MessageModel {
    private long id;
    private String originId;
    private int msgType;
    private String address;
    /**
     * date is a long whose unit is not fixed by this class; the value is only stored, returned and
     * printed.
     */
    private long date;
    private String body;
    private int status;
    private boolean statusVisible; // 状态是否可见
    public long getId() {
        return id;
    }

    public String getOriginId() {
        return originId;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    /**
     * Only a msgType of exactly 1 counts as outbox, and 0, 2 or any other value returns false.
     * Because an int field starts at 0, a model whose type was never set is not outbox.
     */
    public boolean isOutbox() {
        return 1 == msgType;
    }

    public int getStatus() {
        return status;
    }

    public boolean isStatusVisible() {
        return statusVisible;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusVisible(boolean statusVisible) {
        this.statusVisible = statusVisible;
    }

    @Override
    public String toString() {
        return "MessageModel{" +
                "id=" + id +
                ", msgType=" + msgType +
                ", address='" + address + '\'' +
                ", date=" + date +
                ", body='" + body + '\'' +
                ", status=" + status +
                ", statusVisible=" + statusVisible +
                '}';
    }
}
