package com.pririvan.totalk.vo;

/**
 * What /exchange/exchange or /exchange/luckDraw granted: the amount and its unit.
 */
public class ExchangeResultVO {

    private String amount;
    private String unit;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
