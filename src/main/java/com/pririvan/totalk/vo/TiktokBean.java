package com.pririvan.totalk.vo;

/**
 * One entry of the short-video list: a video with its cover and size, or (sIsAd) the place of a
 * native ad. Item type 0 is the ad row and 1 the video row of MainVideoAdapter.
 */
public class TiktokBean {

    public String id;
    public String title;
    public String coverImgUrl;
    public String videoDownloadUrl;
    public int width;
    public int height;
    public String nextCursor;
    public boolean sIsAd;

    public int getItemType() {
        return sIsAd ? 0 : 1;
    }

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

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public boolean issIsAd() {
        return sIsAd;
    }

    public void setsIsAd(boolean sIsAd) {
        this.sIsAd = sIsAd;
    }
}
