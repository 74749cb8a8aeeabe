/*
 * Mutable holder for a message's title, body, ext and logo strings. Only the body setter
 * normalises its input, and toString prints every field except logo.
 */
package com.pririvan.totalk.vo;

import android.text.TextUtils;

public class MessageInfoVO {
    private String title;
    private String body;
    private String ext;
    private String logo;

    public String getBody() {
        return body;
    }

    public String getExt() {
        return ext;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        // TextUtils.isEmpty is true for both null and "", so setBody(null) stores "". Once the
        // setter has run, getBody never returns null, but before any call the field is still null.
        if (TextUtils.isEmpty(body)) {
            this.body = "";
        } else {
            this.body = body;
        }
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "MessageInfoVO{" +
                "title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
