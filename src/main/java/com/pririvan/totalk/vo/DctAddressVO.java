/*
 * Holds a dct address and its description. getDesc returns "" instead of null so callers can show
 * or concatenate it directly, but the address getter has no such default.
 */
package com.pririvan.totalk.vo;

public class DctAddressVO {

    private String dctAddress;
    private String desc;

    public String getDctAddress() {
        return dctAddress;
    }

    public String getDesc() {
        return desc == null ? "" : desc;
    }

    public void setDctAddress(String dctAddress) {
        this.dctAddress = dctAddress;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "DctAddressVO{" +
                "dctAddress=" + dctAddress + "desc=" + desc +
                '}';
    }
}
