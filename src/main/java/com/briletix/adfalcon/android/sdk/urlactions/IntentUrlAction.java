/*
 * Launches intent: URLs by parsing them into an Intent and starting it. If the start fails, it
 * redispatches the intent's browser_fallback_url through a new UrlActionHandler, or else opens a
 * store page built by IntentLauncher.toMarketUri. A failing market-scheme intent is rethrown to
 * the outer catch, which reports failure.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.content.Intent;

import com.briletix.adfalcon.android.sdk.handler.UrlActionHandler;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class IntentUrlAction extends UrlAction {
    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            String url = request.getUrl();
            return isIntentScheme(url);
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        try {
            // A null URL makes toUri return null and toString throw, and a malformed URI makes
            // parseUri throw; both land in the outer catch.
            Intent intent = Intent.parseUri(toUri(request.getUrl()).toString(), Intent.URI_INTENT_SCHEME);
            // The intent is narrowed before launch: BROWSABLE category, no explicit component or
            // selector, and the URI read and write grant flags cleared, so it resolves only
            // implicitly and carries no URI permission grants.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            try {
                IntentLauncher.startActivity(request.getContext(), intent);
                if (request.getListener() != null) {
                    request.getListener().onActionHandled(OpenTarget.OUT_APP, ActionCategory.CUSTOM_INTENT);
                }
                return true;
            } catch (Exception e) {
                DebugLog.logException(e);
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null && fallbackUrl.length() != 0) {
                    // The request's URL is overwritten before redispatch, so handler selection
                    // runs again on the fallback, and the caller's request keeps the new URL
                    // afterwards.
                    request.setUrl(fallbackUrl);
                    UrlActionHandler urlActionHandler = new UrlActionHandler();
                    return urlActionHandler.dispatchAction(request);
                } else {
                    // A market-scheme intent is not turned into another store intent; it rethrows,
                    // and the outer catch calls onActionFailed.
                    if (!"market".equalsIgnoreCase(intent.getScheme())) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, IntentLauncher
                                .toMarketUri(intent));
                        IntentLauncher.startActivity(request.getContext(),marketIntent);
                        if (request.getListener() != null) {
                            request.getListener().onActionHandled(OpenTarget.OUT_APP, ActionCategory.MARKET);
                            return true;
                        }
                    } else {
                        throw e;
                    }
                }
                // Reached with true once the store intent has been started.
                return true;
            }

        } catch (Exception e) {
            DebugLog.logException(e);
            if (request.getListener() != null) {
                request.getListener().onActionFailed();
            }
            return false;
        }

    }
}
