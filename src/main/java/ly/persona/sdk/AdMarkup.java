/*
 * Turns server replies into ad objects and builds the query parameters for placement and campaign
 * requests. parseMarkup reads an HTTP response body as JSON into an AdMarkup, keeping the status
 * code and passing the JSON on to parseFields. The nested Campaign holds a tracking URL and
 * campaign id parsed from JSON, and isValid checks that both are present.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

import ly.persona.sdk.model.QueryParams;

class AdMarkup extends BaseResponse {

    public String htmlTag;
    public String impressionId;

    static QueryParams<String, Object> buildPlacementParams(final String placementId) {
        final QueryParams<String, Object> params = new QueryParams<>();
        params.add("placementId", placementId);
        return params;
    }

    /**
     * Returns null when the response is null, its body is empty, or parsing throws. Otherwise it
     * returns a filled object.
     */
    static AdMarkup parseMarkup(final HttpClient.RestResponse response) {
        AdMarkup campaign = null;
        if (response != null) {
            final String data = response.getBody();
            if (!TextUtils.isEmpty(data)) {
                try {
                    final JSONObject json = new JSONObject(data);
                    campaign = new AdMarkup();
                    campaign.code = response.getCode();
                    // optString gives an empty string for an absent key, so a missing htmlTag or
                    // impressionId becomes "" rather than null.
                    campaign.htmlTag = json.optString("htmlTag");
                    campaign.impressionId = json.optString("impressionId");
                    campaign.parseFields(json);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // Reset so that a half-filled object is not returned when the JSON or
                    // parseFields throws.
                    campaign = null;
                }
            }
        }
        return campaign;
    }

    static class Campaign {
        public String trackingUrl;
        public String campaignId;

        public static QueryParams<String, Object> buildCampaignParams(final String campaignId) {
            final QueryParams<String, Object> params = new QueryParams<>();
            params.add("campaignId", campaignId);
            return params;
        }

        /**
         * Returns null for empty or malformed JSON. Absent keys become empty strings, which
         * isValid then rejects.
         */
        public static Campaign fromJson(final String json) {
            Campaign campaign = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    final JSONObject root = new JSONObject(json);
                    campaign = new Campaign();
                    campaign.campaignId = root.optString("campaignId");
                    campaign.trackingUrl = root.optString("trackingUrl");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return campaign;
        }

        /**
         * True only when the campaign is non-null and both campaignId and trackingUrl are
         * non-empty.
         */
        public static boolean isValid(final Campaign campaign) {
            return campaign != null &&
                    !TextUtils.isEmpty(campaign.campaignId) &&
                    !TextUtils.isEmpty(campaign.trackingUrl);
        }
    }
}
