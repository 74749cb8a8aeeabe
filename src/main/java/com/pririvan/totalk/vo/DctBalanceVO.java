/*
 * Plain holder for a DCT balance and its USD value, each amount kept as a String beside its own
 * unit string, so no numeric parsing or rounding happens here.
 */
package com.pririvan.totalk.vo;

public class DctBalanceVO {
    private String dct;
    private String dctUnit;
    private String usd;
    private String usdUnit;

    public String getDct() {
        return dct;
    }

    public void setDct(String dct) {
        this.dct = dct;
    }

    public String getDctUnit() {
        return dctUnit;
    }

    public void setDctUnit(String dctUnit) {
        this.dctUnit = dctUnit;
    }

    public String getUsd() {
        return usd;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }

    public String getUsdUnit() {
        return usdUnit;
    }

    public void setUsdUnit(String usdUnit) {
        this.usdUnit = usdUnit;
    }

    @Override
    public String toString() {
        // Joins the four fields in declaration order after a fixed label.
        return "DctAddressVO{" +
                "dct=" + dct +
                "dctUnit=" + dctUnit +
                "usd=" + usd +
                "usdUnit=" + usdUnit +
                '}';
    }
}
