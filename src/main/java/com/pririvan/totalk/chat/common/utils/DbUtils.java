package com.pririvan.totalk.chat.common.utils;

/**
 * Database file names of the chat module.
 */
public class DbUtils {

    /** The name as it may stand in a file name: other characters than letters, digits, "_", "-" and "." become "_". */
    public static String normalizeName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
