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

    public String getUnit() {
        return unit;
    }
}
