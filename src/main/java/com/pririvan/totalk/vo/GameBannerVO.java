package com.pririvan.totalk.vo;

/**
 * One game of the games hub (/game/thirdParty/*): name, description, icon and wall picture, its
 * type (H5 games are played in the app, others are installed), its address and whether an ad
 * comes before it.
 */
public class GameBannerVO {
    private String uid;
    private String name;
    private String desc;
    private String icon;
    private String wall;
    private String type;
    private String gameUrl;
    private boolean showAd;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getWall() {
        return wall;
    }

    public String getType() {
        return type;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public boolean showAd() {
        return showAd;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setWall(String wall) {
        this.wall = wall;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }
}
