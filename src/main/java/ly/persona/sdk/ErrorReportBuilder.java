package ly.persona.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bodies of the /logError reports RestClient posts: a caught exception, or an error response of the
 * backend together with the request that got it. Both carry the app and device they come from.
 */
final class ErrorReportBuilder {

    private ErrorReportBuilder() {
    }

    static String buildErrorJson(Throwable t, String message) throws JSONException {
        final JSONObject json = baseJson();
        json.put("message", message);
        json.put("error", String.valueOf(t));
        json.put("stackTrace", Log.getStackTraceString(t));
        return json.toString();
    }

    static String buildBackendErrorJson(BaseResponse response, ApiRequest request) throws JSONException {
        final JSONObject json = baseJson();
        json.put("message", "Backend error response");
        json.put("code", response.code);
        json.put("status", response.status);
        json.put("error", response.error);
        json.put("method", request.getMethod());
        json.put("url", request.getBaseUrl() + request.getUrl() + request.getUrlParamsString());
        json.put("tag", request.getTag());
        return json.toString();
    }

    private static JSONObject baseJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("appId", AdSdk.core.getAppId());
        json.put("packageName", AdSdk.core.getPackageName());
        json.put("appVersion", AdSdk.core.getAppVersionName());
        json.put("os", "android");
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("deviceModel", Build.MODEL);
        return json;
    }
}
