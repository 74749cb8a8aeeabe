/*
 * Holds balance amounts in three pairs, each an amount string beside its unit string: dct with
 * dctUnit, point with pointUnit, and usd with usdUnit. The values stay as text, so formatting and
 * arithmetic happen wherever they are read.
 */
package com.pririvan.totalk.vo;

public class BalanceVO {
    private String dct;
    private String dctUnit;
    private String point;
    private String pointUnit;
    /**
     * Amounts are Strings rather than numbers, so callers must parse them before adding; unset
     * fields return null.
     */
    private String usd;
    private String usdUnit;

    public String getDct() {
        return dct;
    }

    public String getDctUnit() {
        return dctUnit;
    }

    public String getPoint() {
        return point;
    }

    public String getPointUnit() {
        return pointUnit;
    }

    public String getUsd() {
        return usd;
    }

    public String getUsdUnit() {
        return usdUnit;
    }

    public void setDct(String dct) {
        this.dct = dct;
    }

    public void setDctUnit(String dctUnit) {
        this.dctUnit = dctUnit;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setPointUnit(String pointUnit) {
        this.pointUnit = pointUnit;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }

    public void setUsdUnit(String usdUnit) {
        this.usdUnit = usdUnit;
    }
}
