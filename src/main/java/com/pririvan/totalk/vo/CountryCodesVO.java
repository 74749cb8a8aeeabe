/*
 * Holds one country code entry with its names and region. It is Serializable and sorts by a key
 * that depends on the app's language setting.
 */
package com.pririvan.totalk.vo;

import androidx.annotation.NonNull;

import com.pririvan.totalk.util.AppUtils;

import java.io.Serializable;

public class CountryCodesVO implements Serializable, Comparable<CountryCodesVO> {

    private String zh;
    private String en;
    private String zt;
    private String code;
    private String pinyin;
    private String region;

    public String getCode() {
        return code;
    }

    public String getEn() {
        return en;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getRegion() {
        return region;
    }

    public String getZh() {
        return zh;
    }

    public String getZt() {
        return zt;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public void setZt(String zt) {
        this.zt = zt;
    }

    /**
     * Sorts by pinyin when AppUtils.isChinese() is true and by en otherwise, checking the language
     * on every call. String.compareTo orders by UTF-16 char values, so uppercase sorts before
     * lowercase, e.g. "Zb" before "ab".
     */
    @Override
    public int compareTo(@NonNull CountryCodesVO o) {
        String first, second;
        if (AppUtils.isChinese()) {
            first = pinyin;
            second = o.getPinyin();
        } else {
            first = en;
            second = o.getEn();
        }

        // Needs both keys non-null: a null first throws when compareTo is called on it, and a null
        // second throws inside String.compareTo.
        return first.compareTo(second);
    }
}
