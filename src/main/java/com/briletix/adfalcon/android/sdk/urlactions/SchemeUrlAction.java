/*
 * Catch-all for URLs whose scheme is none of http, https, about, intent or adfdeeplink and which
 * are not store links, e.g. tel: or mailto:; handle passes the parsed URI to
 * IntentLauncher.openUri and reports OUT_APP with SCHEME.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.net.Uri;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class SchemeUrlAction extends UrlAction {
    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            String url = request.getUrl();
            // A null or empty URL makes every check return false, so it passes here, and handle
            // then passes a null Uri to openUri.
            return !isHttpScheme(url) && !isAboutScheme(url)
                    && !isMarketUrl(url) && !isIntentScheme(url) && !isDeeplinkScheme(url);
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        try {
            Uri uri = toUri(request.getUrl());
            IntentLauncher.openUri(request.getContext(), uri);
            if (request.getListener() != null) {
                request.getListener().onActionHandled(OpenTarget.OUT_APP, ActionCategory.SCHEME);
            }
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
            if (request.getListener() != null) {
                request.getListener().onActionFailed();
            }
            return false;
        }
    }
}
