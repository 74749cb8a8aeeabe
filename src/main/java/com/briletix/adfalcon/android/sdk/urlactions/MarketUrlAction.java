/*
 * Opens store links with an ACTION_VIEW intent on the request URL and reports MARKET to the
 * listener, or logs and reports failure when anything throws, for example when no activity can
 * receive the intent.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class MarketUrlAction extends UrlAction {
    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            return isMarketUrl(request.getUrl());
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, toUri(request
                    .getUrl()));
            // Starting an activity from a non-Activity context such as the application context
            // requires FLAG_ACTIVITY_NEW_TASK; an Activity context starts it in its own task.
            if (!(request.getContext() instanceof Activity)) {
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivitySafely(request.getContext(),marketIntent);
            if (request.getListener() != null) {
                request.getListener().onActionHandled(OpenTarget.OUT_APP, ActionCategory.MARKET);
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

    /**
     * Logs a fixed debug line, ignores a null intent, passes the intent to
     * BrandSafetyUtils.detectAdClick with the SDK package name, then starts it; a failure to start
     * propagates to the catch in handle.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        BrandSafetyUtils.detectAdClick(intent,"com.briletix.adfalcon.android.sdk");
        context.startActivity(intent);
    }
}
