/*
 * Holds one grand prize as three strings, award, phoneNum and unit, with plain getters and setters
 * and no defaults, so unset values come back null.
 */
package com.pririvan.totalk.vo;

public class GrandPrizeVO {

    private String award;
    private String phoneNum;
    private String unit;

    public String getAward() {
        return award;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getUnit() {
        return unit;
    }

    public void setAward(String award) {
        this.award = award;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
