/*
 * Validates a store-picture request from the plugin bridge and, when it carries a network URL,
 * asks the user to confirm in a dialog. The first element of params must be a JSON object with a
 * "u" field. A missing field, a non-network URL or any exception sends an error to the callback
 * through PluginHost.sendError and ends the run. The dialog's buttons receive this task through
 * ConfirmStoreListener and CancelStoreListener.
 */
package ad.plugin.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.webkit.URLUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pelvarix.O00oOO0O;
import pelvarix.O00oOOoo;

class StorePictureTask implements Runnable {
    final Context context;
    final O00oOO0O callback;
    final JSONArray params;
    final PluginHost plugin;

    StorePictureTask(PluginHost pluginHost, JSONArray jSONArray, O00oOO0O pluginCallback, Context context) {
        this.plugin = pluginHost;
        this.params = jSONArray;
        this.callback = pluginCallback;
        this.context = context;
    }

    public void run() {
        try {
            // Only the first array element is read; an empty array or a non-object element throws
            // JSONException, which the catch below handles.
            JSONObject jSONObject = this.params.getJSONObject(0);
            if (!jSONObject.has("u")) {
                O00oOOoo.O00000o("VponSDKPlugIn", "jsonObj.has(JSONParamConstant.URL) is false");
                PluginHost.sendError(this.plugin, this.callback, "jsonObj.has(JSONParamConstant.URL) is false");
                return;
            }
            String string = jSONObject.getString("u");
            // URLUtil.isNetworkUrl accepts only http and https URLs, so any other scheme is
            // rejected here.
            if (!URLUtil.isNetworkUrl(string)) {
                O00oOOoo.O00000o("VponSDKPlugIn", "!URLUtil.isNetworkUrl(url)");
                PluginHost.sendError(this.plugin, this.callback, "jsonObj.has(JSONParamConstant.URL) is false");
                return;
            }
        } catch (Exception e) {
            O00oOOoo.O00000Oo("VponSDKPlugIn", "throw exception at doStorePicture Exception:" + e.getMessage(), e);
            try {
                // Sending the error can itself throw JSONException, which is dropped so that run
                // still returns.
                PluginHost.sendError(this.plugin, this.callback, "throw exception at doStorePicture exception:" + e.getMessage());
            } catch (JSONException e2) {
            }
            return;
        }
        String obj;
        String string;
        String str;
        String str2;
        String str3;
        // Dialog texts follow the device locale
        Configuration configuration = this.context.getResources().getConfiguration();
        String string2;
        // Taiwan and Traditional Chinese get traditional-character texts, Simplified Chinese gets
        // its own, and every other locale gets English. Locale.equals needs an exact match, so
        // e.g. zh_HK falls through to English.
        if (configuration.locale.equals(Locale.TAIWAN) || configuration.locale.equals(Locale.TRADITIONAL_CHINESE)) {
            obj = "儲存圖片";
            string = "確定將儲存圖片到手機的相簿？";
            string2 = "同意";
            str = "不同意";
            str2 = string;
            str3 = obj;
        } else if (configuration.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            obj = "储存图片";
            string = "确定将储存图片到手机的相簿？";
            string2 = "同意";
            str = "不同意";
            str2 = string;
            str3 = obj;
        } else {
            obj = "Store Picture";
            string = "Are You sure to add picture to photo album?";
            string2 = "Yes";
            str = "No";
            str2 = string;
            str3 = obj;
        }
        // Nothing is stored here; the run ends once the dialog is shown, and both listeners get
        // this task.
        new AlertDialog.Builder(this.context).setTitle(str3).setMessage(str2).setPositiveButton(string2, new ConfirmStoreListener(this)).setNegativeButton(str, new CancelStoreListener(this)).show();
    }
}
