/*
 * Holds one received activity command as plain mutable fields, each with a getter and setter. The
 * snake_case names are kept as they stand, and no method checks or converts a value, so unset
 * strings come back null.
 */
package com.pririvan.totalk.vo;

public class ActivityCmdReceiveVO {
    private String action;
    private String avatar_url; //头像url（简写）
    private String data;
    private String nick_name; //昵称
    /**
     * An int that defaults to 0 when never set; nothing here maps its values to meanings.
     */
    private int type;

    public String getAction() {
        return action;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getData() {
        return data;
    }

    public String getNick_name() {
        return nick_name;
    }

    public int getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setType(int type) {
        this.type = type;
    }
}
