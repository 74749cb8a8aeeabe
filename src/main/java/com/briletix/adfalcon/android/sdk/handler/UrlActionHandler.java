/*
 * Holds an ordered chain of UrlAction instances and hands each UrlActionRequest to the first one
 * whose canHandle accepts it. The no-argument constructor registers all seven actions with
 * InAppBrowserAction last; the flag constructor registers only the enabled ones, in the same
 * relative order. handleUrl only wraps its arguments in a request for dispatchAction.
 */
package com.briletix.adfalcon.android.sdk.handler;

import android.content.Context;
import android.webkit.WebView;

import com.briletix.adfalcon.android.sdk.urlactions.AboutUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.BrowserUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.InAppBrowserAction;
import com.briletix.adfalcon.android.sdk.urlactions.IntentUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.MarketUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.MediaUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.SchemeUrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.UrlAction;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionRequest;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class UrlActionHandler {
	private final List<UrlAction> actions = new ArrayList<UrlAction>();
	private final UrlAction intentAction = new AboutUrlAction();
	private final UrlAction fallbackAction = new InAppBrowserAction();
	private final UrlAction mediaAction = new BrowserUrlAction();
	private final UrlAction deepLinkAction = new MarketUrlAction();
	private final UrlAction storeAction = new SchemeUrlAction();
	private final UrlAction phoneAction = new MediaUrlAction();
	private final UrlAction mailAction = new IntentUrlAction();

	/**
	 * Flags map to the fields as written: openInnerBrowser adds the MediaUrlAction instance,
	 * openOuterBrowser the BrowserUrlAction, openInnerApp the MarketUrlAction, openOuterApp the
	 * SchemeUrlAction and openExternalMarketApp the IntentUrlAction. With every flag false the
	 * list is empty and each dispatch returns false.
	 */
	public UrlActionHandler(boolean openIntent, boolean openInnerBrowser, boolean openOuterBrowser, boolean openInnerApp, boolean openOuterApp, boolean openExternalMarketApp, boolean useFallback) {
		if (openIntent) {
			this.actions.add(this.intentAction);
		}
		if (openInnerBrowser) {
			this.actions.add(this.phoneAction);
		}
		if (openOuterBrowser) {
			this.actions.add(this.mediaAction);
		}
		if (openInnerApp) {
			this.actions.add(this.deepLinkAction);
		}
		if (openOuterApp) {
			this.actions.add(this.storeAction);
		}
		if (openExternalMarketApp) {
			this.actions.add(this.mailAction);
		}
		if (useFallback) {
			this.actions.add(this.fallbackAction);
		}
	}

	/**
	 * Order matters: earlier actions win whenever several can handle the same URL.
	 */
	public UrlActionHandler() {
		this.actions.add(this.intentAction);
		this.actions.add(this.phoneAction);
		this.actions.add(this.mediaAction);
		this.actions.add(this.deepLinkAction);
		this.actions.add(this.storeAction);
		this.actions.add(this.mailAction);
		this.actions.add(this.fallbackAction);
	}

	public boolean handleUrl(Context context, String urlString, boolean adWillLeaveApplication, boolean openUrlInSDKBrowser, UrlActionListener urlActionListener, WebView parentWebView) {
		boolean value = false;
		try {
			value = dispatchAction(new UrlActionRequest(urlString, context, adWillLeaveApplication, openUrlInSDKBrowser, urlActionListener, parentWebView));

		} catch (Exception e) {
			// Catches failures from building the request, in which case the result stays false.
			DebugLog.logInfo("ADFUrlActionHandler->handleUrlAction: " + e.getMessage());
		}
		return value;
	}

	public boolean dispatchAction(UrlActionRequest urlActionRequest) {
		boolean value = false;
		try {
			for (UrlAction urlAction : this.actions) {
				// The first action that accepts the request decides the result; if its handle
				// returns false, later actions are not tried.
				if (!urlAction.canHandle(urlActionRequest)) {
				} else {
					value = urlAction.handle(urlActionRequest);
					break;
				}
			}
		} catch (Exception e) {
			// An exception from canHandle or handle ends the scan and the method returns false.
			DebugLog.logInfo("ADFUrlActionHandler->handleUrlAction: " + e.getMessage());
		}
		return value;
	}

}
