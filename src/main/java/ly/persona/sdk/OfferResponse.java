/*
 * Parses a JSON reply that carries an offer: a tracking URL, an impression id, the BaseResponse
 * status fields, and an "offer" object flattened into key/value pairs. hasOffer counts a response
 * as usable only when at least one pair was read. Each Offer gets a random id at construction and
 * carries a token that callers set.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

class OfferResponse  extends BaseResponse {
    public String trackingUrl;
    public String impressionId;
    public Offer offer;

    public static boolean hasOffer(OfferResponse response) {
        return response != null && response.offer != null
                && CollectionUtils.isNotEmpty(response.offer.entries);
    }

    /**
     * Returns null for a missing or empty body, for a body that is not JSON, or for an "offer"
     * value that is not a JSON object, since getJSONObject then throws.
     */
    static OfferResponse fromResponse(HttpClient.RestResponse restResponse) {

        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }

        OfferResponse response = null;
        try {
            final JSONObject parent = new JSONObject(restResponse.getBody());
            response = new OfferResponse();
            response.code = restResponse.getCode();
            // A missing trackingUrl or impressionId reads as an empty string.
            response.trackingUrl = parent.optString("trackingUrl");
            response.impressionId = parent.optString("impressionId");
            response.parseFields(parent);

            if (parent.has("offer")) {
                final JSONObject object = parent.getJSONObject("offer");
                response.offer = Offer.parse(object);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
        return response;
    }

    static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Offer {

        public List<KeyValue> entries = new ArrayList<>();
        private String token;
        private String id;

        public Offer() {
            // Calling getId here fixes the id at construction. It is a random UUID unrelated to
            // the offer's contents and stays the same for the object's lifetime.
            getId();
        }

        public static Offer parse(JSONObject object) throws Throwable {
            if (object == null) {
                return null;
            }
            Offer offer = new Offer();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {

                final String key = iterator.next();
                // getString turns a non-string value such as a number into its string form. A key
                // with an empty name is skipped.
                final String value = object.getString(key);

                if (!TextUtils.isEmpty(key)) {
                    offer.entries.add(new KeyValue(key, value));
                }
            }
            return offer;
        }

        // Lazily assigns a random id
        public String getId() {
            if (TextUtils.isEmpty(id)) {
                this.id = UUID.randomUUID().toString();
            }
            return id;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
