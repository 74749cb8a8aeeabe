/*
 * Plays media links inside the app: it installs a new MediaPlayerController in ADFActivity's
 * static controller field, then starts ADFActivity with the URL as the "url" extra and reports
 * IN_APP and MEDIA_PLAYER.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briletix.adfalcon.android.sdk.ADFActivity;
import com.briletix.adfalcon.android.sdk.MediaPlayerController;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class MediaUrlAction extends UrlAction {

    @Override
    public boolean canHandle(UrlActionRequest request) {
        try {
            // Lowercasing makes the extension checks case-insensitive; a null URL throws here, so
            // canHandle returns false.
            String url = request.getUrl().toLowerCase();
            return (isHttpScheme(url) && url.contains(".mp4")) || url.contains(".mp3") || url.contains(".3gp");
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    @Override
    public boolean handle(UrlActionRequest request) throws Exception {
        try {
            // Set before the activity starts; each handled request replaces the controller left by
            // the previous one, even if the start then fails.
            ADFActivity.controller = new MediaPlayerController();
            Intent intent = new Intent(request.getContext(), ADFActivity.class);
            intent.putExtra("url", request.getUrl());
            // Like MarketUrlAction, FLAG_ACTIVITY_NEW_TASK is added for non-Activity
            // contexts.
            if (!(request.getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivitySafely(request.getContext(),intent);
            if (request.getListener() != null) {
                request.getListener().onActionHandled(OpenTarget.IN_APP, ActionCategory.MEDIA_PLAYER);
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
     * Same steps as MarketUrlAction.startActivitySafely: log, skip a null intent, report to
     * detectAdClick, then start.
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
