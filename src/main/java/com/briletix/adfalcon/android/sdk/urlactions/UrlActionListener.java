/*
 * Callback that handlers use to report an opened URL or a failure.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

public interface UrlActionListener {
    public void onActionHandled(OpenTarget target, ActionCategory category);
    public void onActionFailed();
}
