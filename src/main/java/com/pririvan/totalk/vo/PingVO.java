/*
 * Holds one long timestamp, ti, set and read through accessors.
 */
package com.pririvan.totalk.vo;

public class PingVO {
    //时间戳
    private long ti;

    public long getTi() {
        return ti;
    }

    public void setTi(long ti) {
        this.ti = ti;
    }
}
