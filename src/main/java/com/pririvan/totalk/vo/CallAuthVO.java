/*
 * Pairs two DialInfoBean records, one for peer dialing and one for PSTN dialing, with getters,
 * setters and a toString.
 */
package com.pririvan.totalk.vo;

public class CallAuthVO {
    private DialInfoBean dialPeerInfo;
    private DialInfoBean dialPstnInfo;

    public DialInfoBean getDialPeerInfo() {
        return dialPeerInfo;
    }

    public DialInfoBean getDialPstnInfo() {
        return dialPstnInfo;
    }

    public void setDialPeerInfo(DialInfoBean dialPeerInfo) {
        this.dialPeerInfo = dialPeerInfo;
    }

    public void setDialPstnInfo(DialInfoBean dialPstnInfo) {
        this.dialPstnInfo = dialPstnInfo;
    }

    @Override
    public String toString() {
        // Uses DialInfoBean.toString for each part; an unset bean prints as "null" rather than
        // failing, because string concatenation renders null that way.
        return "CallAuthVO{" +
                "dialPeerInfo=" + dialPeerInfo +
                ", dialPstnInfo=" + dialPstnInfo +
                '}';
    }
}
