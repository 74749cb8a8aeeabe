/*
 * Holds one block of a news article body: a type string, image URL and size, text content, a
 * translation, an original link and an optional list of NewsDetailUnorderedVO entries. getItemType
 * maps the type string to a row type 0 to 5 so a multi-type adapter can choose a layout per block.
 * The class is Serializable, but serializing a filled unorderedData list also requires its
 * elements to be serializable.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

public class NewsDetailVO implements MultiItemEntity, Serializable {
    private String type;
    private String imgUrl;
    private int width;
    private int height;
    private String content;
    private String originalLink;
    private List<NewsDetailUnorderedVO> unorderedData;

    public String getContent() {
        return content;
    }

    public int getHeight() {
        return height;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    @Override
    public int getItemType() {
        // Matching uses TextUtils.equals, which is exact and case-sensitive and accepts a null
        // type without throwing. For example, "image-block" gives 2, "unordered-list-block" gives
        // 4 and "Image-Block" matches nothing.
        if (TextUtils.equals("text-block", type)) {
            return 0;
        } else if (TextUtils.equals("byline-block", type)) {
            return 1;
        } else if (TextUtils.equals("image-block", type)) {
            return 2;
        } else if (TextUtils.equals("title-block", type)) {
            return 3;
        } else if (TextUtils.equals("unordered-list-block", type)) {
            return 4;
        } else if (TextUtils.equals("subheadline-block", type)) {
            return 5;
        }
        // Any unknown or null type falls back to 0, the same row type as "text-block", so an
        // unrecognised block is treated like a text block.
        return 0;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    /**
     * translate is declared between the methods but is an ordinary instance field. toString omits
     * it, along with width, height, originalLink and unorderedData.
     */
    private String translate;

    public String getTranslate() {
        return translate;
    }

    public String getType() {
        return type;
    }

    public List<NewsDetailUnorderedVO> getUnorderedData() {
        return unorderedData;
    }

    public int getWidth() {
        return width;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOriginalLink(String originalLink) {
        this.originalLink = originalLink;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnorderedData(List<NewsDetailUnorderedVO> unorderedData) {
        this.unorderedData = unorderedData;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "NewsDetailVO{" +
                "type='" + type + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", content='" + content + '\'' +
                '}';
    }





}
