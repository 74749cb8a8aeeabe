/*
 * Holds the result of an update check: a download URL, a numeric version code, a version name and
 * a description, with getters, setters and a toString.
 */
package com.pririvan.totalk.vo;

public class CheckUpdateVO {
    private String updateUrl;
    /**
     * Unlike verName, this is an int, so it can be compared by number. It defaults to 0 when
     * absent, and verName is held only as text.
     */
    private int verCode;
    private String descri;
    private String verName;

    public String getDescri() {
        return descri;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public int getVerCode() {
        return verCode;
    }

    public String getVerName() {
        return verName;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    @Override
    public String toString() {
        return "CheckUpdateVO{" +
                "updateUrl='" + updateUrl + '\'' +
                ", verCode='" + verCode + '\'' +
                ", descri='" + descri + '\'' +
                ", verName='" + verName + '\'' +
                '}';
    }
}
