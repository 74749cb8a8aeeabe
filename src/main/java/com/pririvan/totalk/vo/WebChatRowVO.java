/*
 * Represents one row of a web chat listing. It holds the sender, nickname, image links,
 * description, activity link, target area, expiry, media size and a test marker, all as strings
 * with snake_case names. Two getters turn null into an empty string. toString prints every raw
 * field for logging or debugging.
 */
package com.pririvan.totalk.vo;

public class WebChatRowVO {

    private String from;
    private String nick_name;
    private String avatar_url;
    private String mini_url;
    private String desc;
    private String activity_url;
    private String to_area;
    private String expire;
    private String media_size;
    /**
     * A String rather than a boolean; nothing here parses it.
     */
    private String isTest;

    /**
     * Returns "" for an unset link, so callers can call isEmpty() or length() without a null
     * check. avatar_url and mini_url get no such default.
     */
    public String getActivity_url() {
        return activity_url==null?"":activity_url;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * Same null-to-empty rule as getActivity_url, so an unset description reads as "".
     */
    public String getDesc() {
        return desc==null?"":desc;
    }

    public String getExpire() {
        return expire;
    }

    public String getFrom() {
        return from;
    }

    public String getIsTest() {
        return isTest;
    }

    public String getMedia_size() {
        return media_size;
    }

    public String getMini_url() {
        return mini_url;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getTo_area() {
        return to_area;
    }

    public void setActivity_url(String activity_url) {
        this.activity_url = activity_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setIsTest(String isTest) {
        this.isTest = isTest;
    }

    public void setMedia_size(String media_size) {
        this.media_size = media_size;
    }

    public void setMini_url(String mini_url) {
        this.mini_url = mini_url;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setTo_area(String to_area) {
        this.to_area = to_area;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so a null desc or
        // activity_url prints as 'null' here even though its getter returns "".
        return "WebChatRowVO{" +
                "from='" + from + '\'' +
                ", nick_name='" + nick_name + '\'' +
                ", avatar_url='" + avatar_url + '\'' +
                ", mini_url='" + mini_url + '\'' +
                ", desc='" + desc + '\'' +
                ", activity_url='" + activity_url + '\'' +
                ", to_area='" + to_area + '\'' +
                ", expire='" + expire + '\'' +
                ", media_size='" + media_size + '\'' +
                ", isTest='" + isTest + '\'' +
                '}';
    }
}
