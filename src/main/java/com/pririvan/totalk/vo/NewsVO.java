/*
 * Holds one news item for a list as strings: title, image, time, source, description, content,
 * image caption, author name and picture, original link, a read marker and a translation. Unlike
 * NewsDetailVO, the row type is not derived from the content. It is stored in itemType and
 * returned unchanged by getItemType, so whoever builds the item must call setItemType or the type
 * stays 0. The class is Serializable, and every field it holds is either a String or an int.
 */
package com.pririvan.totalk.vo;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class NewsVO implements MultiItemEntity, Serializable {
    private String title;
    private String image;
    private String time;
    private String from;
    private String description;
    private String content;
    private String imageDesc;
    private String authorImage;
    private String authorName;
    /**
     * itemType is the only non-string field. As a primitive int it defaults to 0 when setItemType
     * is never called.
     */
    private int itemType;
    private String originalLink;

    public String getAuthorImage() {
        return authorImage;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getFrom() {
        return from;
    }

    public String getImage() {
        return image;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthorImage(String authorImage) {
        this.authorImage = authorImage;
    }

    public void setAuthorName(String auther) {
        this.authorName = auther;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageDesc(String imageDesc) {
        this.imageDesc = imageDesc;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setOriginalLink(String originalLink) {
        this.originalLink = originalLink;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * isRead is kept as a string, not a boolean, and nothing in this class interprets its value.
     */
    private String isRead;

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }


    private String translate;


    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    /**
     * toString prints title, from, time, description, content, image and originalLink. It leaves
     * out imageDesc, authorName, authorImage, itemType, isRead and translate.
     */
    @Override
    public String toString() {
        return "NewsVO{" +
                "title='" + title + '\'' +
                "from='" + from + '\'' +
                ", time='" + time + '\'' +
                ", description='" + description + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                ", originalLink='" + originalLink + '\'' +
                '}';
    }
}
