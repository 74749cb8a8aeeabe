/*
 * Parses a server JSON reply into a list of native ads and can write those ads back out as JSON.
 * fromResponse reads the top-level status fields through BaseResponse. It then passes each element
 * of the "result" array to Ad.parse, which uses the AppInfo, PrivacyPolicy and MediaAsset parsers
 * for the nested objects. toJson emits the same key names, plus placementId and the asset file
 * paths. Ad exposes its fields through NativeAdData getters, and CreativeAdRequest adds a
 * creative-type filter to campaign request parameters.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.QueryParams;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdResponse  extends BaseResponse {
    /**
     * Filled only by fromResponse. toJson writes every entry, so each ad in it needs a non-null
     * appInfo and privacyPolicy.
     */
    public final List<Ad> ads = new ArrayList<>();

    /**
     * Returns null for a missing or empty body, for a body that is not a JSON object, and for a
     * body without a "result" array, because optJSONArray then gives null and the length call
     * throws into the catch. It also returns null for any non-object element in that array, since
     * the cast throws.
     */
    static AdResponse fromResponse(HttpClient.RestResponse restResponse) {

        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }

        try {
            final AdResponse response = new AdResponse();
            response.code = restResponse.getCode();

            final JSONObject parent = new JSONObject(restResponse.getBody());
            // Reads status and error from the same top-level object that holds "result"; missing
            // keys become empty strings.
            response.parseFields(parent);

            final JSONArray adArray = parent.optJSONArray("result");
            for (int i = 0; i < adArray.length(); i++) {

                final Ad ad = Ad.parse((JSONObject) adArray.get(i));
                if (ad != null) {
                    response.ads.add(ad);
                }
            }
            return response;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    static boolean isInvalid(Ad ad) {
        return !isValid(ad);
    }

    /**
     * A null ad, an ad without appInfo, an empty adId or an empty impressionId all make an ad
     * invalid. Callers use this before touching the getters that read appInfo unchecked.
     */
    static boolean isValid(Ad ad) {
        return ad != null && ad.appInfo != null
                && !TextUtils.isEmpty(ad.appInfo.adId)
                && !TextUtils.isEmpty(ad.impressionId);
    }

    /**
     * Throws NullPointerException if any ad has a null appInfo or privacyPolicy, because both are
     * dereferenced unconditionally. Filtering with isValid guarantees appInfo but not
     * privacyPolicy. placementId is written once at the top level, not per ad.
     */
    JSONObject toJson(String placementId) throws Throwable {
        JSONObject parent = new JSONObject();
        parent.put("placementId", placementId);

        JSONArray adArray = new JSONArray();
        for (Ad ad : ads) {
            JSONObject adObject = new JSONObject();

            adObject.put("impressionId", ad.impressionId);
            adObject.put("trackingUrl", ad.trackingUrl);
            adObject.put("cta", ad.cta);

            adObject.put("info", ad.appInfo.toJson());
            adObject.put("privacyPolicy", ad.privacyPolicy.toJson());

            JSONArray assetArray = new JSONArray();
            // The image goes first, then the video. The "assets" key is left out when neither
            // exists, which Ad.parse reads back the same way as an empty array.
            if (ad.imageAsset != null) {
                assetArray.put(ad.imageAsset.toJson());
            }
            if (ad.videoAsset != null) {
                assetArray.put(ad.videoAsset.toJson());
            }

            if (assetArray.length() != 0) {
                adObject.put("assets", assetArray);
            }
            adArray.put(adObject);
        }
        parent.put("result", adArray);

        return parent;
    }

    static class CreativeAdRequest extends CampaignRequest {
        String creativeType;

        CreativeAdRequest(String connectionType, String placementId, Integer numOfCampaigns, String creativeType,
                          List<String> cachedCampaignIds) {
            super(connectionType, placementId, numOfCampaigns, cachedCampaignIds);
            this.creativeType = creativeType;
        }

        @Override
        QueryParams<String, Object> toParams() {
            QueryParams<String, Object> params = super.toParams();

            // Only "image" or "video", in any letter case, is sent, and it is always sent
            // lower-cased. Any other value, such as "all" from updateCreativeType, adds no
            // creativeType parameter.
            if (!TextUtils.isEmpty(creativeType)) {
                if (creativeType.equalsIgnoreCase("image")) {
                    params.add("creativeType", "image");
                } else if (creativeType.equalsIgnoreCase("video")) {
                    params.add("creativeType", "video");
                }
            }
            return params;
        }
    }

    static final class Ad implements NativeAdData {
        boolean enabled;
        boolean isEligible;

        String impressionId;
        String trackingUrl;
        String cta;

        /**
         * Not read from the JSON by parse. getPlacementId returns it, and toJson writes the
         * request's placementId at the top level instead.
         */
        String placementId;
        String creativeType;

        MediaAsset imageAsset;
        MediaAsset videoAsset;

        AppInfo appInfo;
        PrivacyPolicy privacyPolicy;

        /**
         * Returns an Ad even when info or privacyPolicy is missing; isValid is the check for
         * usable ads. A failure partway keeps the fields set so far and leaves the rest at
         * defaults. enabled, isEligible and placementId are not set here.
         */
        private static Ad parse(final JSONObject object) {

            if (object == null) {
                return null;
            }

            Ad result = null;
            try {
                result = new Ad();
                result.impressionId = object.optString("impressionId");
                result.trackingUrl = object.optString("trackingUrl");
                result.cta = object.optString("cta");

                result.appInfo = AppInfo.parse(object.optJSONObject("info"));
                result.privacyPolicy = PrivacyPolicy.parse(object.optJSONObject("privacyPolicy"));

                final JSONArray assetArray = object.optJSONArray("assets");
                if (assetArray == null || assetArray.length() == 0) {
                    return result;
                }

                // A later asset of the same type overwrites an earlier one, so only the last image
                // and the last video are kept. A missing type reads as an empty string and matches
                // neither branch, so that asset is dropped.
                for (int i = 0; i < assetArray.length(); i++) {
                    // getJSONObject throws for a non-object entry. The catch then returns the ad
                    // with whatever assets were set before that entry.
                    final MediaAsset asset = MediaAsset.parse(assetArray.getJSONObject(i));
                    if (asset.type.equalsIgnoreCase("image")) {
                        result.imageAsset = asset;
                    }
                    else if (asset.type.equalsIgnoreCase("video")) {
                        result.videoAsset = asset;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        public String getTitle() {
            // Returns the video asset's local filePath, which parse does not fill from the JSON.
            return videoAsset != null ? videoAsset.filePath : null;
        }

        @Override
        public String getDescription() {
            // getDescription, getStoreName, getVideoUrl, getPrice, getDeveloper, getDownloadCount,
            // getAppAdId, getAppId and getRating read appInfo without a null check and need it
            // set. The other appInfo getters return null instead.
            return appInfo.adId;
        }

        @Override
        public boolean isVideoAd() {
            // Holds under the same conditions as isValid, plus a non-empty appId, and does not
            // look at videoAsset. The appInfo check comes first, so the later getters that
            // dereference appInfo cannot hit null.
            return appInfo != null && !TextUtils.isEmpty(impressionId)
                    && !TextUtils.isEmpty(getDescription())
                    && !TextUtils.isEmpty(getAppId());
        }

        @Override
        public String getCallToAction() {
            // Returns creativeType, which stays null until updateCreativeType sets it. The cta
            // text is returned by getSize.
            return creativeType;
        }

        @Override
        public boolean isFeatured() {
            return isEligible;
        }

        @Override
        public String getIconUrl() {
            // Returns the ad's trackingUrl.
            return trackingUrl;
        }

        @Override
        public String getCategory() {
            // Returns the image asset's local filePath; updateCreativeType relies on this.
            return imageAsset != null ? imageAsset.filePath : null;
        }

        @Override
        public String getPackageName() {
            // Returns the video asset's remote url.
            return videoAsset != null ? videoAsset.url : null;
        }

        @Override
        public String getStoreName() {
            return appInfo.appName;
        }

        @Override
        public String getLandingUrl() {
            // Returns the app icon URL; the landing page comes from getDeveloper.
            return appInfo != null ? appInfo.appIcon : null;
        }

        @Override
        public String getVideoUrl() {
            return appInfo.appDeveloper;
        }

        @Override
        public String getPrice() {
            return appInfo.appDescription;
        }

        @Override
        public boolean isClickable() {
            return enabled;
        }

        @Override
        public String getPublisher() {
            // Returns the privacy policy's image URL.
            return privacyPolicy != null ? privacyPolicy.imageUrl : null;
        }

        @Override
        public String getDeveloper() {
            return appInfo.landingPage;
        }

        @Override
        public long getDownloadCount() {
            // Returns the review count, which is 0 when the JSON had none.
            return appInfo.reviews;
        }

        @Override
        public String getSize() {
            return cta;
        }

        @Override
        public String getRequestId() {
            // Returns appIconFilePath, which AppInfo.parse does not read from the JSON.
            return appInfo != null ? appInfo.appIconFilePath : null;
        }

        @Override
        public String getTrackingUrl() {
            // Returns the privacy policy URL, while getBody returns its local filePath.
            return privacyPolicy != null ? privacyPolicy.url : null;
        }

        @Override
        public String getBody() {
            return privacyPolicy != null ? privacyPolicy.filePath : null;
        }

        @Override
        public String getSubtitle() {
            return impressionId;
        }

        String getAppAdId() {
            return appInfo.adId;
        }

        // Derives the creative type from which cached asset files are present
        void updateCreativeType() {
            final String imageUrl = getCategory();
            final String videoUrl = getTitle();
            // Both values are local file paths, not URLs. Example: an image path with an empty
            // video path gives "image", and both present gives "all". When neither is set, no
            // branch runs and creativeType keeps its previous value.
            if (!TextUtils.isEmpty(imageUrl)
                    && !TextUtils.isEmpty(videoUrl)) {
                creativeType = "all";
            }
            else if (TextUtils.isEmpty(imageUrl)
                    && !TextUtils.isEmpty(videoUrl)) {
                creativeType = "video";
            }
            else if (!TextUtils.isEmpty(imageUrl)
                    && TextUtils.isEmpty(videoUrl)) {
                creativeType = "image";
            }
        }

        @Override
        public String getAppId() {
            return appInfo.appId;
        }

        @Override
        public String getImageUrl() {
            // Returns the image asset's remote url, or null without an image asset.
            return imageAsset != null ? imageAsset.url : null;
        }

        @Override
        public String getPlacementId() {
            return placementId;
        }

        @Override
        public float getRating() {
            return appInfo.rating;
        }
    }

    static final class AppInfo {
        String adId;
        String appName;
        String appId;
        String landingPage;
        String appDeveloper;
        String appDescription;
        String appIcon;
        String appIconFilePath;
        float rating;
        long reviews;
        List<String> categories;

        /**
         * Uses the same keys that parse reads, apart from appIconFilePath, which is written but
         * not parsed.
         */
        private JSONObject toJson() throws Throwable {
            JSONObject object = new JSONObject();
            object.put("adId", adId);
            object.put("appName", appName);
            object.put("appId", appId);
            object.put("landingPage", landingPage);
            object.put("rating", rating);
            object.put("reviews", reviews);
            object.put("appDeveloper", appDeveloper);
            object.put("appDescription", appDescription);
            object.put("appIcon", appIcon);
            object.put("appIconFilePath", appIconFilePath);
            object.put("categories", JsonUtils.toJsonArray(categories));
            return object;
        }

        private static AppInfo parse(final JSONObject object) {

            if (object == null) {
                return null;
            }

            AppInfo info = null;
            try {
                info = new AppInfo();
                info.adId = object.optString("adId");
                info.appName = object.optString("appName");
                info.appId = object.optString("appId");
                info.landingPage = object.optString("landingPage");

                // optDouble falls back to 0 for a missing or non-numeric rating, because
                // BigDecimal.valueOf rejects NaN.
                info.rating = BigDecimal.valueOf(object.optDouble("rating", 0)).floatValue();
                // optLong gives 0 when the count is missing or not numeric.
                info.reviews = object.optLong("reviews");

                info.appDeveloper = object.optString("appDeveloper");
                info.appDescription = object.optString("appDescription");
                info.appIcon = object.optString("appIcon");
                info.categories = JsonUtils.toStringList(object.optJSONArray("categories"));
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            return info;
        }
    }

    static final class PrivacyPolicy {
        String url;
        String imageUrl;
        String filePath;

        private JSONObject toJson() throws Throwable {
            JSONObject object = new JSONObject();
            object.put("url", url);
            // imageUrl is stored under "image", the key parse reads. filePath is written but never
            // parsed.
            object.put("image", imageUrl);
            object.put("filePath", filePath);
            return object;
        }

        private static PrivacyPolicy parse(final JSONObject object) {

            if (object == null) {
                return null;
            }

            PrivacyPolicy result = null;
            try {
                result = new PrivacyPolicy();
                result.url = object.optString("url");
                result.imageUrl = object.optString("image");
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }

    static class MediaAsset {
        int width;
        int height;

        String id;
        String url;
        String type;
        String filePath;

        private JSONObject toJson() throws Throwable {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("url", url);
            object.put("width", width);
            object.put("height", height);
            object.put("type", type);
            object.put("filePath", filePath);
            return object;
        }

        private static MediaAsset parse(final JSONObject object) {

            if (object == null) {
                return null;
            }

            MediaAsset result = null;
            try {
                result = new MediaAsset();
                result.id = object.optString("id");
                result.url = object.optString("url");
                // optInt gives 0 for a missing or non-numeric width or height, and optString gives
                // an empty string for missing text keys.
                result.width = object.optInt("width");
                result.height = object.optInt("height");
                result.type = object.optString("type");
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }
}
