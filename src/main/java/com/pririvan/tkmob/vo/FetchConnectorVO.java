package com.pririvan.tkmob.vo;

/**
 * The ad server's connector reply (the result of fetchConnector): the address of the WebSocket
 * to connect to.
 */
public class FetchConnectorVO {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "FetchConnectorVO{address='" + address + "'}";
    }
}
