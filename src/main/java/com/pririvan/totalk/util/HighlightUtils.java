/*
 * Builds styled text for search highlighting: a slice of a string is wrapped in a colored font tag
 * and the whole string is parsed as HTML into a Spanned, while small regex and substring tests
 * classify a query or decide whether text matches it.
 */
package com.pririvan.totalk.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class HighlightUtils {
    private static Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9\\s]+$");
    private static Pattern LOWERCASE_PATTERN = Pattern.compile("^[a-z]+$");

    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source);
    }

    public static String wrapHighlight(String text) {
        return "<font color='#19b4f5'>" + text + "</font>";
    }

    /**
     * The slice starts at startIndex and is src.length() chars long; only the length of src is
     * used. E.g. source "abcdef", src "cd", startIndex 2 gives "ab" + wrapped "cd" + "ef". Indices
     * past the end throw StringIndexOutOfBoundsException.
     */
    public static Spanned highlightAt(String source, String src, int startIndex) {
        String newText = source.substring(0, startIndex)
                + wrapHighlight(source.substring(startIndex, startIndex+src.length()))
                + source.substring(startIndex+src.length());
        return fromHtml(newText);
    }

    public static Spanned highlightRange(String source, int start, int end) {
        String newText = source.substring(0, start)
                + wrapHighlight(source.substring(start, end))
                + source.substring(end);
        return fromHtml(newText);
    }

    public static boolean isLowercaseAlpha(String source) {
        // find() with ^ and $ anchors acts as a whole-string match; "" fails because + needs at
        // least one char.
        return LOWERCASE_PATTERN.matcher(source).find();
    }

    public static boolean matchesQuery(String text, String query) {
        // Only the equality test ignores case: "Hello" with "ell" is true, with "ELL" false.
        return !TextUtils.isEmpty(text) && !TextUtils.isEmpty(query) && (text.equalsIgnoreCase(query) || text.contains(query));
    }

    public static boolean isNumeric(String source) {
        return NUMERIC_PATTERN.matcher(source).find();
    }
}
