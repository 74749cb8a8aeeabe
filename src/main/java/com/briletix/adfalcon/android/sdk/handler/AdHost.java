/*
 * Supplies everything the click handler reads or notifies: context, ad response, visibility and
 * double-click settings, native listener, and the display-action and native-event callbacks.
 */
package com.briletix.adfalcon.android.sdk.handler;

import android.content.Context;
import android.view.View;

import com.briletix.adfalcon.android.sdk.AdController;
import com.briletix.adfalcon.android.sdk.nativead.NativeAdListener2;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.response.AdResponse;

public interface AdHost {
	void notifyDisplayAction(AdController.AdViewAction action);

	void notifyNativeEvent(NativeEvent clicked);

	boolean isAdVisible();

	AdResponse getResponse();

	NativeAdListener2 getNativeAdListener();

	Context getContext();

	boolean isDoubleClickGuarded();

	View getView();
}
