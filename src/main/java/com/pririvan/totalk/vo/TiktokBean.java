package com.pririvan.totalk.vo;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * One short video of the video list: id, title, cover and video addresses, cover size, and the
 * cursor of the page it came in. An ad row (item type 0) stands among the videos (item type 1).
 */
public class TiktokBean implements MultiItemEntity, Serializable {
    public String id;
    public String title;
    public String coverImgUrl;
    public String videoDownloadUrl;
    public String nextCursor;
    public int width;
    public int height;
    private boolean sIsAd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }

    public void setVideoDownloadUrl(String videoDownloadUrl) {
        this.videoDownloadUrl = videoDownloadUrl;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean issIsAd() {
        return sIsAd;
    }

    public void setsIsAd(boolean sIsAd) {
        this.sIsAd = sIsAd;
    }

    @Override
    public int getItemType() {
        return sIsAd ? 0 : 1;
    }
}
