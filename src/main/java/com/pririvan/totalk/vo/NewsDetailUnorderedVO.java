package com.pririvan.totalk.vo;

import java.io.Serializable;

/**
 * One bullet of a news article's unordered list: an optional bold title, its text, and the text's
 * translation once one is made.
 */
public class NewsDetailUnorderedVO implements Serializable {
    private String title;
    private String content;
    private String translate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }
}
