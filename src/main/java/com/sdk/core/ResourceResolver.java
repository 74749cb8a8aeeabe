/*
 * Passes the key and fallback straight to GsonTypes.resolve and returns its result unchanged.
 */
package com.sdk.core;

public final class ResourceResolver {
    public static String resolve(String key, String fallback) {
        return GsonTypes.resolve(key, fallback);
    }
}
