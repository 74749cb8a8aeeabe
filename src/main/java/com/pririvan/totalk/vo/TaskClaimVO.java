package com.pririvan.totalk.vo;

/**
 * The prize of a claimed task (/task/claim): the amount and its unit.
 */
public class TaskClaimVO {
    private String prize;
    private String unit;

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
