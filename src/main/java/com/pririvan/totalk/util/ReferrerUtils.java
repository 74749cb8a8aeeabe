package com.pririvan.totalk.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the campaign fields of the Play install referrer, a query string such as
 * "utm_source=google-play&utm_medium=organic".
 */
public class ReferrerUtils {

    /**
     * The utm_source value of the referrer, or "" when the referrer is empty or names none.
     */
    public static String getUtmSource(String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return "";
        }
        String utmSource = Uri.parse("?" + referrer).getQueryParameter("utm_source");
        return utmSource == null ? "" : utmSource;
    }
}
