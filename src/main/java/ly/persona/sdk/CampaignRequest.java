/*
 * Holds the settings of a campaign request and turns them into query parameters. CreativeAdRequest
 * in AdResponse extends it.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.model.QueryParams;

class CampaignRequest {
    public String connectionType;
    public String placementId;
    public Integer numOfCampaigns;
    public List<String> cachedCampaignIds;

    CampaignRequest(String connectionType, String placementId, Integer numOfCampaigns,
               List<String> cachedCampaignIds) {
        this.connectionType = connectionType;
        this.placementId = placementId;
        this.numOfCampaigns = numOfCampaigns;
        this.cachedCampaignIds = cachedCampaignIds;
    }

    /**
     * Each value is added only when set. Example: connectionType "wifi", a null placementId,
     * numOfCampaigns 3 and ids ["a", "", "b"] give connectionType=wifi and numOfCampaigns="3". add
     * is then called twice under cachedCampaignIds, for "a" and "b".
     */
    QueryParams<String, Object> toParams() {
        final QueryParams<String, Object> params = new QueryParams<>();
        if (!TextUtils.isEmpty(connectionType)) {
            params.add("connectionType", connectionType);
        }

        if (!TextUtils.isEmpty(placementId)) {
            params.add("placementId", placementId);
        }

        if (numOfCampaigns != null) {
            params.add("numOfCampaigns", numOfCampaigns.toString());
        }

        if (CollectionUtils.isNotEmpty(cachedCampaignIds)) {
            for (String campaignId : cachedCampaignIds) {
                if (!TextUtils.isEmpty(campaignId)) {
                    params.add("cachedCampaignIds", campaignId);
                }
            }
        }
        return params;
    }
}
