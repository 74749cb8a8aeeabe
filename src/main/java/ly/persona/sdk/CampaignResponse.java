/*
 * Turns an ad server HTTP response into campaigns keyed by the hashCode of each campaign's hash
 * string, together with the reported campaign count. A missing body, malformed JSON or a
 * non-object entry in "data" makes fromResponse return null. A single campaign that fails partway
 * is still kept. Campaign reads its fields with optString and optInt, so missing keys become "" or
 * 0. Its helpers read cached HTML from disk, classify rewarded types and build an Impression
 * model. EndCard pairs the "endUrl" and "endAssets" arrays by index.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
final class CampaignResponse extends BaseResponse {

    /**
     * Null when the body has no "data" key. Keys are Campaign.getIdHash values.
     */
    public SparseArray<Campaign> campaigns;

    /**
     * Taken from "numOfCampaigns", 0 when absent, and never checked against the number of parsed
     * campaigns.
     */
    public int count;

    static CampaignResponse fromResponse(HttpClient.RestResponse response) {
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            return null;
        }
        try {
            final JSONObject jsonRoot = new JSONObject(response.getBody());
            final CampaignResponse campaignResponse = new CampaignResponse();
            // BaseResponse fields are filled before the campaign-specific ones.
            campaignResponse.code = response.getCode();
            campaignResponse.parseFields(jsonRoot);
            campaignResponse.count = jsonRoot.optInt("numOfCampaigns");

            if (jsonRoot.has("data")) {
                final JSONArray campaignsJson = jsonRoot.getJSONArray("data");
                final SparseArray<Campaign> campaigns = new SparseArray<>();
                for (int i = 0; i < campaignsJson.length(); i++) {
                    final Campaign campaign = Campaign.parse((JSONObject) campaignsJson.get(i));
                    if (campaign == null) continue;

                    // SparseArray.append replaces an existing key, so a later campaign whose hash
                    // has the same hashCode overwrites the earlier one.
                    campaigns.append(campaign.getIdHash(), campaign);
                }

                campaignResponse.campaigns = campaigns;
            }

            return campaignResponse;
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Because parse uses optString, a missing type, impressionId or hash field shows up as "" and
     * fails this check.
     */
    public static boolean isValidCampaign(@Nullable final Campaign campaign) {
        if (campaign == null) return false;

        return !TextUtils.isEmpty(campaign.type) &&
                !TextUtils.isEmpty(campaign.impressionId) &&
                !TextUtils.isEmpty(campaign.hash);
    }

    static class Campaign {

        public String impressionId;

        public String campaignId;

        public String type;

        public String videoUrl;
        public String hash;
        public String zippedUrl;

        @Deprecated
        public String trackingUrl;

        public String preparedTrackingUrl;

        public String md5;

        public List<EndCard> endCards;

        public String tag;

        public String androidPackageId;

        public String adUnitType;

        public String rewardMethod;

        public String baseUrl;

        public String customImage;

        public int rewardAmount;

        public List<String> playableAssetsUrls;

        public String orientation;

        /**
         * Lazy caches for isRewardedVideo and isRewardedVideoType; null means not computed yet.
         */
        private Boolean rewardedVideoCache;
        private Boolean rewardedVideoFlag;

        /**
         * Holds the last result of loadCachedHtml.
         */
        private String cachedHtml;

        /**
         * False after parsing; changed only through setReady.
         */
        private boolean ready;

        private static Campaign parse(final JSONObject json) {
            if (json == null) return null;

            // a partly parsed campaign is still returned when parsing fails midway
            Campaign campaign = null;
            try {
                campaign = new Campaign();

                campaign.impressionId = json.optString("impressionId");
                campaign.campaignId = json.optString("campaignId");
                campaign.hash = json.optString("hash");
                campaign.videoUrl = json.optString("videoUrl");
                campaign.zippedUrl = json.optString("zippedUrl");

                campaign.trackingUrl = json.optString("trackingUrl");
                campaign.preparedTrackingUrl = json.optString("preparedTrackingUrl");

                campaign.md5 = json.optString("md5");

                campaign.type = json.optString("type");
                campaign.tag = json.optString("tag");

                campaign.androidPackageId = json.optString("androidPackageId");
                campaign.adUnitType = json.optString("adUnitType");
                campaign.rewardAmount = json.optInt("rewardAmount");
                campaign.rewardMethod = json.optString("rewardMethod");

                campaign.baseUrl = json.optString("baseUrl");
                campaign.customImage = json.optString("customImage");
                campaign.orientation = json.optString("orientation");

                // A missing or JSON-null "playableAssetsUrls" leaves the list null rather than
                // empty.
                if (json.has("playableAssetsUrls") && !json.isNull("playableAssetsUrls")) {
                    final JSONArray playableAssetsUrlsJson = json.getJSONArray("playableAssetsUrls");
                    final List<String> playableAssetsUrls = JsonUtils.toStringList(playableAssetsUrlsJson);
                    campaign.playableAssetsUrls = playableAssetsUrls;
                }

                List<EndCard> endCards = EndCard.parseEndCards(json);
                campaign.endCards = endCards;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return campaign;
        }

        /**
         * @return the cached index html of this campaign, read from the web cache.
         */
        String loadCachedHtml() {
            // Reads from the web cache directory under the campaign hash as the file name, unlike
            // readHtml, which uses the videos directory.
            File cacheRoot = CacheFiles.webCacheDir();
            File file = new File(cacheRoot, getHashFileName());
            cachedHtml = CacheFiles.readIndexHtml(file);
            return cachedHtml;
        }

        private String replaceImpressionId(String content, String impId) {
            // Pattern.quote makes the braces literal, so every "{{impressionId}}" in the text is
            // replaced.
            return content.replaceAll(Pattern.quote("{{impressionId}}"), impId);
        }

        String readHtml() {
            // Any exception is printed, and whatever content holds at that point is returned; that
            // is null if the read itself failed.
            String content = null;
            try {
                File file = CacheFiles.videosDir();
                File videoFile = new File(file, getHashFileName());
                videoFile = CacheFiles.indexFileOf(videoFile);
                content = CacheFiles.readText(videoFile);
                content = replaceImpressionId(content, impressionId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return content;
        }

        public void setReady(final boolean ready) {
            this.ready = ready;
        }

        public int getIdHash() {
            // Uses String.hashCode, so distinct hashes can collide on the same key in the
            // campaigns array.
            return hash.hashCode();
        }

        public String getPreparedTrackingUrl() {
            return preparedTrackingUrl;
        }

        public String getAndroidPackageId() {
            return androidPackageId;
        }

        String getHash() {
            return hash;
        }

        String getHashFileName() {
            // The hash string is used directly as the file name in both cache directories.
            return hash;
        }

        final boolean isRewardedVideo() {
            // The value is fixed on the first call; later changes to adUnitType are ignored. For
            // example, "Rewarded_Video" gives true and "" gives false.
            if (rewardedVideoCache == null) {
                rewardedVideoCache = Boolean.FALSE;
                if (!TextUtils.isEmpty(adUnitType)) {
                    rewardedVideoCache = adUnitType.equalsIgnoreCase("rewarded_video");
                }
            }
            return rewardedVideoCache;
        }

        final boolean isRewardedVideoType() {
            if (rewardedVideoFlag == null) {
                rewardedVideoFlag = Boolean.FALSE;
                if (!TextUtils.isEmpty(type)) {
                    // This checks the type field against a different spelling, "rewardedVideo",
                    // than isRewardedVideo uses for adUnitType.
                    rewardedVideoFlag = type.equalsIgnoreCase("rewardedVideo");
                }
            }
            return rewardedVideoFlag;
        }

        public boolean isReady() {
            return ready;
        }

        public final boolean isClientReward() {
            if (!TextUtils.isEmpty(rewardMethod)) {
                // The match ignores case, so "Client" also counts; a null or empty rewardMethod
                // gives false.
                return rewardMethod.equalsIgnoreCase("client");
            }
            return false;
        }

        final ly.persona.sdk.model.Impression toModel() {
            return new ly.persona.sdk.model.Impression(impressionId, type, rewardMethod, adUnitType, rewardAmount);
        }

    }

    static class EndCard {
        public String url;
        public List<String> assets;

        public EndCard(final String url) {
            this.url = url;
        }

        private static List<EndCard> parseEndCards(final JSONObject json) {
            if (json == null) return null;

            // cards collected before a parsing failure are still returned
            List<EndCard> endCards = null;
            try {
                endCards = new ArrayList<>();

                // Empty URLs are skipped, so card i is the i-th non-empty entry of "endUrl".
                if (json.has("endUrl") && !json.isNull("endUrl")) {
                    final JSONArray endCardsJson = json.getJSONArray("endUrl");

                    final List<String> endCardsUrl = JsonUtils.toStringList(endCardsJson);

                    if (CollectionUtils.isNotEmpty(endCardsUrl)) {
                        for (final String endCardUrl : endCardsUrl) {
                            if (TextUtils.isEmpty(endCardUrl)) continue;
                            final EndCard card = new EndCard(endCardUrl);
                            endCards.add(card);
                        }
                    }
                }

                if (json.has("endAssets") && !json.isNull("endAssets")) {
                    final JSONArray endAssets = json.getJSONArray("endAssets");
                    // Asset lists are matched to cards by index. An "endAssets" array shorter than
                    // the card list throws partway through, leaving the remaining cards with null
                    // assets.
                    for (int i = 0; i < endCards.size(); i++) {
                        final List<String> assetsUrl = JsonUtils.toStringList(endAssets.getJSONArray(i));
                        final EndCard endCard = endCards.get(i);
                        endCard.assets = assetsUrl;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return endCards;
        }
    }
}
