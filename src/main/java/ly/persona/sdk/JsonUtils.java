/*
 * Converts between org.json values and plain Java string lists and maps, with every value turned
 * into a string.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Skips empty strings. A JSON null comes back as JSONObject.NULL and is added as "null". On an
     * error it returns the elements gathered so far.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        List<String> result = new ArrayList<>();

        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    Object o = jsonArray.get(i);
                    if (o != null) {
                        String s = o.toString();
                        if (!TextUtils.isEmpty(s)) {
                            result.add(s);
                        }
                    }

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A null or JSONObject.NULL input gives an empty map.
     */
    public static Map<String, String> toStringMapOrEmpty(JSONObject jsonObject) throws JSONException {
        Map<String, String> result = new HashMap<>();
        if (jsonObject != null && jsonObject != JSONObject.NULL) {
            result = toStringMap(jsonObject);
        }
        return result;
    }

    /**
     * Values are stored via toString, so nested objects and arrays become their JSON text and JSON
     * null becomes "null". A null argument throws NullPointerException.
     */
    public static Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> result = new HashMap<>();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value != null) {
                result.put(key, value.toString());
            }
        }

        return result;
    }

    /**
     * Keeps the list order. A null list throws NullPointerException.
     */
    public static JSONArray toJsonArray(List<String> strings) {
        JSONArray jsonArray = new JSONArray();
        for (String string : strings) {
            jsonArray.put(string);
        }
        return jsonArray;
    }
}
