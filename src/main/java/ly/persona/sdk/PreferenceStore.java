/*
 * A thin string get and put wrapper over a private SharedPreferences file named at construction.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private Context context;
    private SharedPreferences prefs;

    public PreferenceStore(Context context, String prefName) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // apply updates the in-memory value at once and writes it to disk asynchronously.
        editor.putString(key, value).apply();
    }
}
