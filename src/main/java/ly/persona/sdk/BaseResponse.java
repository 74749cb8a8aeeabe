/*
 * Holds the status, error message and HTTP code that every server reply carries, and turns a raw
 * HTTP reply into one. AdResponse and OfferResponse extend it and reuse parseFields for the
 * top-level "status" and "error" keys. isSuccessful and hasError classify a response from its code
 * and error text.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class BaseResponse {
    public int code;
    public String status;
    public String error;


    /**
     * Example: 200 and 299 pass, while 199 and 300 fail. A null response fails.
     */
    public static boolean isSuccessful(BaseResponse response) {
        return response != null && response.code >= 200 && response.code < 300;
    }

    /**
     * An error status code (as isSuccessful counts codes) or an error message from the server. A null response
     * has nothing to report.
     */
    static boolean hasError(BaseResponse response) {
        return response != null && (!isSuccessful(response) || !TextUtils.isEmpty(response.error));
    }

    static BaseResponse parse(HttpClient.RestResponse restResponse) {

        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }
        // A reply that HttpClient counts as successful is not parsed as JSON. fromResult stores
        // its raw body instead, so hasError is then true, because the body is non-empty. Otherwise
        // the body must be a JSON object, or null is returned.
        if (HttpClient.RestResponse.isSuccessful(restResponse)) {
            return fromResult(restResponse);
        }

        JSONObject parent;
        try {
            parent = new JSONObject(restResponse.getBody());

            final BaseResponse response = new BaseResponse();
            response.parseFields(parent);
            response.code = restResponse.getCode();
            return response;

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * With a null restResponse the exception is caught, and the result has code 0 and no error
     * text.
     */
    public static BaseResponse fromResult(HttpClient.RestResponse restResponse) {

        final BaseResponse response = new BaseResponse();
        try {
            response.code = restResponse.getCode();
            response.error = restResponse.getBody();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return response;
    }

    void parseFields(JSONObject parent) {
        if (parent == null) {
            return;
        }
        try {
            // optString returns an empty string for a missing key, so after parsing, status and
            // error are never null.
            this.status = parent.optString("status");
            this.error = parent.optString("error");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public BaseResponse() {

    }

    public BaseResponse(String status, String error, int code) {
        this.status = status;
        this.error = error;
        this.code = code;
    }

    @Override
    public String toString() {

        // JSONObject.put drops a key whose value is null, so an unset status or error is absent
        // from the output.
        final JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            object.put("error", error);
            object.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
