/*
 * Callbacks a Companion makes: start when its page loads, end on a load error, and click with the
 * target and action category.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;

public interface CompanionEventListener {
	public void onCompanionStart(Companion companion);

	public void onCompanionEnd(Companion companion);

	public void onCompanionClick(Companion companion,
			OpenTarget target,
			ActionCategory category);
}
