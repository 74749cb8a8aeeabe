package com.pririvan.totalk.vo;

/**
 * The subscription order made by /payment/order/subscription/create: the Play product to buy and the server's order id.
 */
public class SubscriptionVO {

    private String subscriptionId;
    private String orderId;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
