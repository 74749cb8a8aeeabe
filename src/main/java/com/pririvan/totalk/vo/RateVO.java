/*
 * Holds a rate, unit, valid value and district, all strings, and orders instances by their rate
 * string.
 */
package com.pririvan.totalk.vo;

public class RateVO implements Comparable<RateVO> {
    private String rate;
    private String unit;
    private String valid;
    private String district;

    public String getDistrict() {
        return district;
    }

    public String getRate() {
        return rate;
    }
    public String getUnit() {
        return unit;
    }

    public String getValid() {
        return valid;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    @Override
    public int compareTo(RateVO o) {
        // String.compareTo compares character by character, so "0.10" sorts before "0.9". A null
        // rate on either side throws NullPointerException.
        return rate.compareTo(o.getRate());
    }
}
