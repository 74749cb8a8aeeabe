/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a gender from the options in JSON (objects of id, Chinese name and English name, the
 * first being "secret"); the names follow the device language.
 */
public class SexPicker extends OptionPicker {

    public static String JSON = "[{\"id\":0,\"name\":\"保密\",\"english\":\"Secrecy\"},"
            + "{\"id\":1,\"name\":\"男\",\"english\":\"Male\"},"
            + "{\"id\":2,\"name\":\"女\",\"english\":\"Female\"}]";

    public SexPicker(Activity activity) {
        super(activity);
        setIncludeSecrecy(false);
    }

    /** Whether the first option ("secret") is offered. */
    public void setIncludeSecrecy(boolean includeSecrecy) {
        List<String> names = new ArrayList<>();
        boolean chinese = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
        try {
            JSONArray options = new JSONArray(JSON);
            for (int i = includeSecrecy ? 0 : 1; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                names.add(option.optString(chinese ? "name" : "english"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad sex picker options: " + JSON, e);
        }
        setData(names);
    }
}
