/*
 * Base for URL handlers: canHandle decides whether a subclass takes a URL, handle acts on it, and
 * the protected helpers classify a URL by its parsed scheme or host. Every helper goes through
 * toUri, so null or empty strings give false rather than throwing.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.net.Uri;

abstract public class UrlAction {
    protected Uri toUri(String url) {
        // Uri.parse does not validate, so any non-empty string gives a Uri, possibly with a null
        // scheme.
        return (url == null || url.length() == 0) ? null : Uri.parse(url);
    }

    protected boolean isAboutScheme(String url) {
        Uri uri = toUri(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "about".equalsIgnoreCase(scheme);
    }

    protected boolean isHttpScheme(String url) {
        Uri uri = toUri(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    protected boolean isDeeplinkScheme(String url) {
        Uri uri = toUri(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "adfdeeplink".equalsIgnoreCase(scheme);
    }

    protected boolean isIntentScheme(String url) {
        Uri uri = toUri(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "intent".equalsIgnoreCase(scheme);
    }


    protected boolean isMarketUrl(String url) {
        Uri uri = toUri(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Matches on host or on scheme: a URL on host play.google.com matches whatever its scheme,
        // and any market-scheme URL matches whatever its host.
        return "play.google.com".equalsIgnoreCase(host) || "market.android.com".equalsIgnoreCase(host) || "market".equalsIgnoreCase(scheme);
    }

    abstract public boolean canHandle(UrlActionRequest request) throws Exception;

    abstract public boolean handle(UrlActionRequest request) throws Exception;
}
