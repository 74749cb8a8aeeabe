/*
 * Describes VIP membership: start and expiry times, the vip and economize strings, and an optional
 * nested Google Play subscription record with its own expiry, package name, status and id. Four
 * public string constants give status texts. Nothing in the class compares any field against those
 * constants.
 */
package com.pririvan.totalk.vo;

/**
 * VIP开通信息
 */
public class VipInfoVO {

    /**
     * Status texts for comparison; String.equals is case-sensitive, so "paused" does not match
     * pause.
     */
    public static final String pause = "Paused";
    public static final String pauseScheduleChanged = "PauseScheduleChanged";
    public static final String onHold = "OnHold";
    public static final String active = "Active";
    private String economize;
    /**
     * Both time fields are longs that read 0 when never set.
     */
    private long expiryTime;
    /**
     * Null until set, so callers need a null check before reading its fields.
     */
    private GoogleSubscriptionBean googleSubscription;
    private long startTime;
    private String vip;

    public String getEconomize() {
        return economize;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public GoogleSubscriptionBean getGoogleSubscription() {
        return googleSubscription;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getVip() {
        return vip;
    }

    public void setEconomize(String economize) {
        this.economize = economize;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setGoogleSubscription(GoogleSubscriptionBean googleSubscription) {
        this.googleSubscription = googleSubscription;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public static class GoogleSubscriptionBean {

        /**
         * A separate expiry from the outer expiryTime; the class does not keep the two in step.
         */
        private long expiryMills;
        private String packageName;
        private String status;
        private String subscriptionId;

        public long getExpiryMills() {
            return expiryMills;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getStatus() {
            return status;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public void setExpiryMills(long expiryMills) {
            this.expiryMills = expiryMills;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
        }
    }
}
