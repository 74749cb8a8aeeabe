/*
 * Opens http and https links that are not store links, either in the ADFBrowser activity or
 * through IntentLauncher.openUri outside the app, then tells the listener which target was used.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.content.Intent;

import com.briletix.adfalcon.android.sdk.ADFBrowser;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class BrowserUrlAction extends UrlAction {
    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            String url = request.getUrl();
            // An https URL on host play.google.com is excluded here; MarketUrlAction matches it
            // instead.
            return isHttpScheme(url) && !isMarketUrl(url);
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        try {
            // A suppressed request opens nothing and falls through to onActionFailed, returning
            // false.
            if (!request.isSuppressed()) {
                final OpenTarget target;
                if (request.isInAppBrowser()) {
                    target = OpenTarget.IN_APP;
                    Intent intent = new Intent(request.getContext(), ADFBrowser.class);
                    intent.putExtra("url", request.getUrl());
                    IntentLauncher.startActivity(request.getContext(), intent);
                } else {
                    target = OpenTarget.OUT_APP;
                    IntentLauncher.openUri(request.getContext(), toUri(request.getUrl()));
                }
                if (request.getListener() != null) {
                    request.getListener().onActionHandled(target, ActionCategory.BROWSER);
                }
                return true;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // Reached on suppression or on any exception; the success path returns earlier, so the
        // listener never hears both outcomes.
        if (request.getListener() != null) {
            request.getListener().onActionFailed();
        }
        return false;
    }
}
