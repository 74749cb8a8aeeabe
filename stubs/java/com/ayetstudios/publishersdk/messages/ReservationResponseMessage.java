// Stand-in for ayeT-Studios' ReservationResponseMessage (a parsed reply of its server).
package com.ayetstudios.publishersdk.messages;

public class ReservationResponseMessage {
    private String status;
    private String data;
    private boolean linkCheck;
    private String packageName;
    private int checkerTimeout;
    private int campaignId;

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public boolean isLinkCheck() {
        return linkCheck;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCheckerTimeout() {
        return checkerTimeout;
    }

    public int getCampaignId() {
        return campaignId;
    }
}
