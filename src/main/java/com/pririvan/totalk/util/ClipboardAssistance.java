/*
 * Inspects the clipboard when an activity starts and acts on two kinds of text. Text beginning
 * with http goes to openAgentWeb, which handles only partner-domain web links. Any other text goes
 * to processAssistance, which needs a separator and a keyword that are fetched from the server and
 * cached in static fields. Matching text yields an activity id, which is posted to the pre-assist
 * endpoint, and the response is shown in an AssistanceDialogFragment. Handled text is replaced by
 * an empty clip, so the same text is not acted on again.
 */
package com.pririvan.totalk.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.assistance.AssistanceDialogFragment;
import com.pririvan.totalk.ui.other.AgentWebActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardAssistance {

    private static String separator;
    private static String keyWord;

    private ClipboardAssistance() {
    }

    public static void checkClipboardOnStart(Activity activity) {
        // processAssistance later casts the activity to AppCompatActivity to reach its fragment
        // manager, and this check guards the only path into that method.
        if (!(activity instanceof AppCompatActivity)) {
            AppLog.warn("ClipString: activity is not AppCompatActivity");
            return;
        }

        // Posting to the decor view defers the read to a later message on the main thread, so it
        // runs after the current call returns and the LiveData setValue in openAgentWeb stays on
        // the main thread.
        activity.getWindow().getDecorView().post(() -> handleClipboard(activity));
    }


    static String setSeparator(String sep) {
        separator = sep;
        return separator;
    }


    /**
     * Returns only the text of the first clip item, or null when there is no clip, no item, or the
     * item carries no text, as with a URI-only clip.
     */
    private static String readClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) App.instance().getSystemService(Context.CLIPBOARD_SERVICE);

        if (!clipboard.hasPrimaryClip()) {
            AppLog.warn("ClipString: hasPrimaryClip false");
            return null;
        }

        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) {
            AppLog.warn("ClipString: clipData is null");
            return null;
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (null == item) {
            AppLog.warn("ClipString: item is null");
            return null;
        }

        CharSequence clipString = item.getText();

        if (null == clipString) {
            AppLog.warn("ClipString: item text is null");
            return null;
        }

        return clipString.toString();
    }

    /**
     * Returns true once both arguments are non-null, even when no clipboard service is available
     * and nothing was written.
     */
    public static boolean copyToClipboard(Context context, String string) {
        if (null == context) {
            return false;
        }

        if (null == string) {
            return false;
        }

        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("message", string);
        if (null != cmb) {
            cmb.setPrimaryClip(clip);
        }

        return true;
    }


    /**
     * On success the config is stored and, when both values are non-empty, processAssistance runs
     * again with the same text. A JSON error leaves the config empty and stops there.
     */
    private static void fetchAssistanceConfig(Activity activity, final String clipString) {
        TreeMap<String, Object> rawParams = new TreeMap<>();
        rawParams.put("accountId", AppConfig.getInstance().getAccountId());
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getTextInfoUrl())
                .setSecurityParams(rawParams)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String raw) {
                        try {
                            JSONObject json = new JSONObject(raw);
                            // getString throws JSONException when a key is absent, so separator
                            // can already be set while keyWord stays empty. Re-entering
                            // processAssistance only when both are non-empty keeps it from calling
                            // this method again in an endless loop.
                            setSeparator(json.getString("separation"));
                            keyWord = json.getString("keyWord");
                            if (!TextUtils.isEmpty(separator) && !TextUtils.isEmpty(keyWord)) {
                                processAssistance(activity, clipString);
                            }
                        } catch (JSONException e) {
                            AppLog.warn("getTextInfo: " + e.getMessage());
                        }
                    }
                });
    }


    private static void handleClipboard(Activity activity) {
        String clipString = readClipboardText();

        AppLog.debug("ClipString: " + clipString);

        if (null == clipString) {
            return;
        }

        // Any http text goes here, including links that isPartnerUrl rejects, so such text never
        // reaches the keyword check.
        if (clipString.startsWith("http")) {
            openAgentWeb(activity, clipString);
            return;
        }

        processAssistance(activity, clipString);
    }

    private static void processAssistance(Activity activity, final String clipString) {
        if (TextUtils.isEmpty(separator) || TextUtils.isEmpty(keyWord)) {
            fetchAssistanceConfig(activity, clipString);
            return;
        }

        AppLog.debug("preAssistance, separation: " + separator + " keyWord: " + keyWord);

        // With separator "#" and keyWord "assist", the text "assist#A12#x" contains the keyword
        // and splits into [assist, A12, x], giving the activity id A12.
        if (!clipString.contains(keyWord)) {
            return;
        }

        // String.split treats the separator as a regular expression, so separators with regex
        // metacharacters split differently from their literal text.
        String[] strings = clipString.split(separator);
        AppLog.debug("preAssistance, strings: " + Arrays.toString(strings));

        if (strings.length < 2) {
            return;
        }

        // The second piece is taken as the id whatever the first piece holds; the keyword only has
        // to appear somewhere in the text.
        final String activityId = strings[1];

        if (TextUtils.isEmpty(activityId)) {
            AppLog.debug("preAssistance, activityId is null");
            return;
        }

        AppLog.debug("preAssistance, activityId: " + activityId);

        // Cleared before the request is sent, so the text is consumed even if the request fails or
        // the account check below suppresses the dialog.
        copyToClipboard(App.instance(), "");

        TreeMap<String, Object> rawParams = new TreeMap<>();
        rawParams.put("accountId", AppConfig.getInstance().getAccountId());
        rawParams.put("activityId", activityId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getPreAssistUrl())
                .setSecurityParams(rawParams)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String raw) {
                        // Checked when the response arrives rather than when the request was made,
                        // so a sign-out in between suppresses the dialog.
                        if (!AppConfig.getInstance().isAccountAvailable()) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("activity_id", activityId);
                        bundle.putString("activity_assistance", raw);

                        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();

                        AssistanceDialogFragment.show(fm, bundle);
                    }
                });
    }

    private static boolean isPartnerUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("partner.web.example") || host.endsWith(".partner.web.example");
    }

    public static void openAgentWeb(Context context, String url) {
        if (!isPartnerUrl(url)) {
            return;
        }

        LoginVM vm = App.instance().getAppViewModelProvider().get(LoginVM.class);

        // With IM login confirmed the page opens at once; otherwise the URL is stored in the view
        // model's thirdWebUrl LiveData for its observers.
        if (vm.getEmLoginSate().getValue() != null && vm.getEmLoginSate().getValue() == LoginVM.IM_LOG_SUCCESS) {
            Intent intent = new Intent(context, AgentWebActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }  else {
            vm.getThirdWebUrl().setValue(url);
        }

        // Cleared in both branches, but only for partner links, since other URLs return early
        // above.
        copyToClipboard(App.instance(), "");
    }
}
