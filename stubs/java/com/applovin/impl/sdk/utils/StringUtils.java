// Stand-in for AppLovin's internal StringUtils (the one member the app calls).
package com.applovin.impl.sdk.utils;

public class StringUtils {
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }
}
