/*
 * Callbacks a VideoClicks raises: pressed when its page loads, released on a load error, and
 * clicked with the target and category of a url action.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;

public interface VastInteractionListener {
    void onButtonPressed(VideoClicks videoClicks);
    void onButtonReleased(VideoClicks videoClicks);
    void onButtonClicked(VideoClicks videoClicks, OpenTarget openTarget, ActionCategory actionCategory);
}
