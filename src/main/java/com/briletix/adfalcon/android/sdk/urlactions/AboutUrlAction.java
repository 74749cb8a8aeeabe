/*
 * Recognises URLs whose scheme is about, in any letter case; handle always returns false and calls
 * no listener, so nothing is opened.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class AboutUrlAction extends UrlAction {
    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            String url = request.getUrl();
            return isAboutScheme(url);
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        return false;
    }
}
