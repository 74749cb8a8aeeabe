/*
 * Groups a list of GameBannerVO items under one tag string; the list is stored and returned as the
 * same reference.
 */
package com.pririvan.totalk.vo;

import java.util.List;

public class GameCategoriesVO {
    private List<GameBannerVO> list;
    private String tag;

    public List<GameBannerVO> getList() {
        return list;
    }

    public String getTag() {
        return tag;
    }

    public void setList(List<GameBannerVO> list) {
        this.list = list;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
