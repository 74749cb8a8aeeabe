/*
 * Mutable holder for four strings: chatid, tkId, name and ip. Each has a plain getter and setter,
 * and no setter checks or converts its argument, so null and empty values pass through unchanged.
 */
package com.pririvan.totalk.vo;

public class IpCallRegistrationVO {

    private String chatid;
    private String tkId;
    private String name;
    private String ip;

    public String getChatid() {
        return chatid;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getTkId() {
        return tkId;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTkId(String tkId) {
        this.tkId = tkId;
    }
}
