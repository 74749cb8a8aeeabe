/*
 * Runs one-time SDK setup for a Context: the context must be non-null, and while the flag is unset
 * it is set and audio observation, app-state registration and context storage begin.
 */
package com.sdk.core;

import android.content.Context;

import com.sdk.core.internal.AppStateMonitor;
import com.sdk.core.internal.ContextHolder;
import com.sdk.core.internal.OmidAudioController;
import com.sdk.ads.measurement.core.utils.Checks;
import com.sdk.ads.measurement.core.utils.ContextUtils;

public class SdkInitializer {

    private boolean initialized;

    private void requireContext(Context context) {
        Checks.checkNotNull(context, "Application Context cannot be null");
    }

    void initialize(Context context) {
        requireContext(context);
        if (!isInitialized()) {
            // The flag is set before the setup calls, so a later call skips them; only
            // setInitialized can clear it again.
            setInitialized(true);

            OmidAudioController.getInstance().startObserving(context);
            AppStateMonitor.getInstance().register(context);

            ContextUtils.init(context);
            ContextHolder.getInstance().setContext(context);
        }
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }

}
