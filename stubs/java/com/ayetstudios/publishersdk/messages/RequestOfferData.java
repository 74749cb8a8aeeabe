// Stand-in for ayeT-Studios' RequestOfferData: the offer a user opens.
package com.ayetstudios.publishersdk.messages;

public class RequestOfferData {
    private final int campaignId;
    private final String redirectionUrl;
    private final String packageName;
    private final String offerIdentifier;

    public RequestOfferData(int campaignId, String redirectionUrl, String packageName, String offerIdentifier) {
        this.campaignId = campaignId;
        this.redirectionUrl = redirectionUrl;
        this.packageName = packageName;
        this.offerIdentifier = offerIdentifier;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getRedirectionUrl() {
        return redirectionUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOfferIdentifier() {
        return offerIdentifier;
    }
}
