/*
 * Holds the result of parsing a shared link: source, description, author nickname, cover address
 * and size, play, download and music addresses, and the parse time. Every field is set and read on
 * its own with no link to the others, so a partly filled object is accepted by this class.
 */
package com.hyphenate.easeui.vo;

public class UrlParseVO {
    public String getUrlFrom() {
        return urlFrom;
    }

    public String getDesc() {
        return desc;
    }

    public String getNickName() {
        return nickName;
    }

    public String getCover() {
        return cover;
    }

    public String getPlayAddr() {
        return playAddr;
    }

    public String getDownAddr() {
        return downAddr;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public long getParseTime() {
        return parseTime;
    }

    private String urlFrom;
    private String desc;
    private String nickName;
    private String cover;
    private String playAddr;
    private String downAddr;
    /**
     * Cover width and height read 0 when unset, so any ratio computed from them must allow for a
     * zero width.
     */
    private int coverWidth;
    private int coverHeight;
    /**
     * A long that reads 0 until setParseTime is called.
     */
    private long parseTime;

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    private String musicUrl;

    public void setUrlFrom(String urlFrom) {
        this.urlFrom = urlFrom;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setPlayAddr(String playAddr) {
        this.playAddr = playAddr;
    }

    public void setDownAddr(String downAddr) {
        this.downAddr = downAddr;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
    }

    public void setParseTime(long parseTime) {
        this.parseTime = parseTime;
    }

    /**
     * Prints every field except parseTime; null strings show as null inside the quotes.
     */
    @Override
    public String toString() {
        return "UrlParseVO{" +
                "urlFrom='" + urlFrom + '\'' +
                ", desc='" + desc + '\'' +
                ", nickName='" + nickName + '\'' +
                ", cover='" + cover + '\'' +
                ", playAddr='" + playAddr + '\'' +
                ", downAddr='" + downAddr + '\'' +
                ", coverWidth=" + coverWidth +
                ", coverHeight=" + coverHeight +
                ", musicUrl='" + musicUrl + '\'' +
                '}';
    }
}
