/*
 * Holds a games page: banners, roll screens and categories of GameBannerVO items, two integer
 * lists named bannerAds and categoryAds, and a skip count. Fields are set and read as they are,
 * lists by reference, and nothing here relates the ad lists to the banner or category lists or
 * checks their sizes.
 */
package com.pririvan.totalk.vo;

import java.util.List;

public class GameVO {
    private List<Integer> bannerAds;
    private List<GameBannerVO> banners;
    private List<GameCategoriesVO> categories;
    private List<Integer> categoryAds;
    private List<GameBannerVO> rollScreens;
    /**
     * An int that defaults to 0 when unset; nothing here bounds it or rejects negative values.
     */
    private int skip;

    public List<Integer> getBannerAds() {
        return bannerAds;
    }

    public List<GameBannerVO> getBanners() {
        return banners;
    }

    public List<GameCategoriesVO> getCategories() {
        return categories;
    }

    public List<Integer> getCategoryAds() {
        return categoryAds;
    }

    public List<GameBannerVO> getRollScreens() {
        return rollScreens;
    }

    public int getSkip() {
        return skip;
    }

    public void setBannerAds(List<Integer> bannerAds) {
        this.bannerAds = bannerAds;
    }

    public void setBanners(List<GameBannerVO> banners) {
        this.banners = banners;
    }

    public void setCategories(List<GameCategoriesVO> categories) {
        this.categories = categories;
    }

    public void setCategoryAds(List<Integer> categoryAds) {
        this.categoryAds = categoryAds;
    }

    public void setRollScreens(List<GameBannerVO> rollScreens) {
        this.rollScreens = rollScreens;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }


}
