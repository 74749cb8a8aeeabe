/*
 * Abstract session API whose factory builds an AdSessionImpl after requiring activation and a
 * non-null configuration and context.
 */
package com.sdk.core.session;

import android.view.View;

import androidx.annotation.Nullable;

import com.sdk.ads.measurement.core.utils.Checks;

public abstract class AdSession {
    public static AdSession createSession(AdEvent config, AdSessionContext context) {
        Checks.requireActivated();
        Checks.checkNotNull(config, "AdSessionConfiguration is null");
        Checks.checkNotNull(context, "AdSessionContext is null");

        // The checks come first because this constructor starts the agent, registers the session
        // and sends the configuration event.
        return new AdSessionImpl(config, context);
    }
    public abstract void start();
    public abstract void addFriendlyObstruction(View view, ObstructionType obstructionType, @Nullable String purpose);

    public abstract void finish();

    public abstract String getAdSessionId();

    public abstract void registerAdView(View adView); }
