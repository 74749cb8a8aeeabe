/*
 * Data holder for one ad source record, with getters, setters and a toString that lists every
 * field; @Keep stops code shrinkers from removing or renaming the class.
 */
package com.pririvan.tkmob.vo;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class AdSourceVO {
    private String adSdkId;
    private String adSdkKey;
    private String adUnitId;
    private String adSource;
    private String clickStatus;
    private String placement;

    public String getAdSdkId() {
        return adSdkId;
    }

    public String getAdSdkKey() {
        return adSdkKey;
    }

    public String getAdSource() {
        return adSource;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getClickStatus() {
        return clickStatus;
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * The match is exact and case-sensitive, so "y" or "yes" is not clickable either; calling
     * equals on the literal avoids a null dereference.
     */
    public boolean isClickable() {
        // Y表示可点击
        // N和null表示不可点击
        return "Y".equals(this.clickStatus);
    }

    public void setAdSdkId(String adSdkId) {
        this.adSdkId = adSdkId;
    }

    public void setAdSdkKey(String adSdkKey) {
        this.adSdkKey = adSdkKey;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setClickStatus(String clickStatus) {
        this.clickStatus = clickStatus;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    @NonNull
    @Override
    public String toString() {
        // Values are concatenated as they are, so an unset field prints as null.
        return "adSource=" + adSource + ", adSdkKey=" + adSdkKey + ", adSdkId=" + adSdkId + ", adUnitId=" + adUnitId + ", placement=" + placement + ", clickStatus=" + clickStatus;
    }
}
