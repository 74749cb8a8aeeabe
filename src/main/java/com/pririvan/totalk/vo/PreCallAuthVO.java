/*
 * Holds six strings about a callee and charging: country name, the e164Callee number, fee rate,
 * balance, unit and the isCalleeTotalk flag. Rate and balance stay text that nothing here parses,
 * so any arithmetic on them needs parsing by whoever reads them.
 */
package com.pririvan.totalk.vo;

public class PreCallAuthVO {

    private String countryName;
    private String e164Callee;
    private String feeRate;
    private String balance;
    private String unit;
    private String isCalleeTotalk;

    public String getCountryName() {
        return countryName;
    }

    public String getBalance() {
        return balance;
    }

    public String getE164Callee() {
        return e164Callee;
    }

    public String getFeeRate() {
        return feeRate;
    }

    public String getIsCalleeTotalk() {
        return isCalleeTotalk;
    }

    public String getUnit() {
        return unit;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setE164Callee(String e164Callee) {
        this.e164Callee = e164Callee;
    }

    public void setFeeRate(String feeRate) {
        this.feeRate = feeRate;
    }

    /**
     * The parameter spelling differs from the field name, but the setter still assigns
     * isCalleeTotalk, which getIsCalleeTotalk returns.
     */
    public void setIsCalleeTotalk(String iscalleeTotalk) {
        this.isCalleeTotalk = iscalleeTotalk;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
