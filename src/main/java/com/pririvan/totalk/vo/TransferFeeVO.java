package com.pririvan.totalk.vo;

import java.io.Serializable;

/**
 * One transfer fee choice from /account/wallet/transfer/fee: the fee amount, its description, and the type sent back with the transfer.
 */
public class TransferFeeVO implements Serializable {

    private String value;
    private String desc;
    private String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
