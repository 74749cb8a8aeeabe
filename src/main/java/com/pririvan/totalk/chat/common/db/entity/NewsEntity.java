package com.pririvan.totalk.chat.common.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * The unique index on originalLink makes NewsDao's IGNORE insert skip any item whose link is
 * already stored and lets its link-based queries match at most one row.
 */
@Entity(tableName = "em_user_news",
        indices = {@Index(unique = true, value = {"originalLink"})})
public class NewsEntity implements Serializable {

    /**
     * id of the db
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * title
     */
    private String title;

    /**
     * description
     */
    private String description;

    /**
     * 新闻原文链接，唯一
     */
    @NonNull
    private String originalLink;

    /**
     * from
     */
    private String from;

    /**
     * orgImage
     */
    private String orgImage;

    /**
     * authorName
     */
    private String authorName;

    /**
     * authorImage
     */
    private String authorImage;

    /**
     * summarize
     */
    private String summarize;

    /**
     * 新闻详情
     */
    private String newsDetail;

    /**
     * translate
     */
    private String translate;

    /**
     * 标记此新闻是否已读
     */
    private String isReade;

    /**
     * orgImageDesc
     */
    private String orgImageDesc;

    // Sort key for NewsDao: getAll and getPage order by it descending, deleteOldest removes the
    // smallest values first.
    private long time;

    public String getAuthorImage() {
        return authorImage;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getDescription() {
        return description;
    }

    public String getFrom() {
        return from;
    }

    public int getId() {
        return id;
    }

    // The read flag is a string rather than a boolean and is also changed in place by
    // NewsDao.updateIsReade.
    public String getIsReade() {
        return isReade;
    }

    public String getNewsDetail() {
        return newsDetail;
    }

    public String getOrgImage() {
        return orgImage;
    }

    public String getOrgImageDesc() {
        return orgImageDesc;
    }

    @NonNull
    public String getOriginalLink() {
        return originalLink;
    }

    public String getSummarize() {
        return summarize;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getTranslate() {
        return translate;
    }

    public void setAuthorImage(String authorImage) {
        this.authorImage = authorImage;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    // With autoGenerate, an id left at 0 tells Room to assign a new id on insert; a nonzero id is
    // stored as given.
    public void setId(int id) {
        this.id = id;
    }

    public void setIsReade(String isReade) {
        this.isReade = isReade;
    }

    public void setNewsDetail(String newsDetail) {
        this.newsDetail = newsDetail;
    }

    public void setOrgImage(String orgImage) {
        this.orgImage = orgImage;
    }

    public void setOrgImageDesc(String orgImageDesc) {
        this.orgImageDesc = orgImageDesc;
    }

    // Must be non-null; a second entity with the same link passed to insertAll is ignored, keeping
    // the first row's values.
    public void setOriginalLink(@NonNull String originalLink) {
        this.originalLink = originalLink;
    }

    public void setSummarize(String summarize) {
        this.summarize = summarize;
    }

    // A larger time places the item earlier in pages and later in line for deletion.
    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }
}
