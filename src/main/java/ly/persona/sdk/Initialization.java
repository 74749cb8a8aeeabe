package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The session that POST /init opens: its token, whether the app runs in test mode, and the
 * placements (id and type) that the SDK may preload.
 */
class Initialization extends BaseResponse {
    public String token;
    public boolean isTest;
    public List<Placement> placements = new ArrayList<>();

    static class Placement {
        public String id;
        public String type;
    }

    /**
     * The app and device that open the session, taken from AdSdk.core once collectDeviceInfo has
     * run.
     */
    static String buildDeviceInfoJson() {
        final RequestData core = AdSdk.core;
        final JSONObject json = new JSONObject();
        try {
            json.put("appid", core.getAppId());
            json.put("userid", core.getUserId());
            json.put("google_aid", core.getAdvertisingId());
            json.put("packageName", core.getPackageName());
            json.put("appVersionCode", core.getAppVersionCode());
            json.put("appVersionName", core.getAppVersionName());
            json.put("screenWidth", core.getScreenWidth());
            json.put("screenHeight", core.getScreenHeight());
            json.put("gender", core.getGender());
            json.put("birthday", core.getBirthday());
            json.put("locale", DeviceUtils.getLocale());
            json.put("timeZone", DeviceUtils.getTimeZoneId());
            json.put("connectionType", DeviceUtils.getNetworkClass());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null for a null response or an empty or non-JSON body. Placements without an id are
     * skipped.
     */
    static Initialization fromResponse(HttpClient.RestResponse restResponse) {
        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }

        try {
            final JSONObject parent = new JSONObject(restResponse.getBody());
            final Initialization initialization = new Initialization();
            initialization.code = restResponse.getCode();
            initialization.parseFields(parent);
            initialization.token = parent.optString("token");
            initialization.isTest = parent.optBoolean("isTest");

            final JSONArray array = parent.optJSONArray("placements");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.optJSONObject(i);
                    if (item == null || TextUtils.isEmpty(item.optString("id"))) {
                        continue;
                    }
                    final Placement placement = new Placement();
                    placement.id = item.optString("id");
                    placement.type = item.optString("type");
                    initialization.placements.add(placement);
                }
            }
            return initialization;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
