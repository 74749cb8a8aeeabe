/*
 * Describes one game entry for a list: uid, name, icon, a string type, description, game URL and
 * an ad flag, plus an integer row type for the MultiItemEntity adapter contract. The row type can
 * be given to the constructor or changed later through setmType.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MultiMoreItemGameEntity implements MultiItemEntity {
    public final static int TYPE_CATEGORIES = 1;
    public final static int TYPE_CATEGORIES_AD = 2;
    private String uid;
    private String name;
    private String icon;
    private String type;
    private String hasAd;
    private String desc;
    private String gameUrl;
    /**
     * The initialiser makes the no-argument constructor yield TYPE_CATEGORIES (1), and the int
     * constructor then overwrites it. The string field type is separate and has no effect on
     * getItemType.
     */
    private int mType = TYPE_CATEGORIES;

    public MultiMoreItemGameEntity(int type) {
        mType = type;
    }

    public MultiMoreItemGameEntity() {

    }

    @Override
    public int getItemType() {
        return mType;
    }

    public String getDesc() {
        return desc;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public int getmType() {
        return mType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public void setHasAd(String hasAd) {
        this.hasAd = hasAd;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    /**
     * Returns true only when hasAd is exactly "N". "Y", null and lowercase "n" all give false, and
     * there is no getter for the raw hasAd string.
     */
    public boolean showAd() {
        return TextUtils.equals("N", hasAd);
    }
}
