package com.sdk.core.session;

import android.view.View;

import java.util.List;

/**
 * AdSessionImpl passes only views still held by their references and leaves cleared ones out.
 */
public interface SessionViewListener {

    /**
     * Called each time the list of views is updated.
     *
     * @param adSessionId the ad session id
     * @param views the list of views
     */
    void onViewsUpdated(String adSessionId, List<View> views);
}
