/*
 * Shows a URL or media in a full-screen Dialog, using a BrowserHelper to build the toolbar,
 * progress bar and WebView. This object is the helper's browser callback and URL-action listener,
 * so title changes, close requests and out-of-app opens come back here. show builds and displays
 * the dialog, marks the listener as not in the foreground, then loads the URL. Dismissing reverses
 * this: loading stops, the foreground state is restored, and the WebView is destroyed after a
 * delay.
 */
package com.briletix.adfalcon.android.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.briletix.adfalcon.android.sdk.helper.BrowserCallback;
import com.briletix.adfalcon.android.sdk.helper.BrowserHelper;
import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;

public class BrowserDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, BrowserCallback, UrlActionListener {
	/**
	 * Cleared by each new dialog; when it is non-null, an out-of-app open notifies it that the app
	 * is being left.
	 */
	public static AdController activeBrowser = null;
	private String url;
	private Dialog dialog;
	private Context context;
	private BrowserListener callback;
	private boolean shown;
	private BrowserHelper browserController;

	public BrowserDialog(String url, Context context, BrowserListener callback) {
		setUrl(url);
		setContext(context);
		setCallback(callback);
		// The helper gets this object as both its browser callback and its URL-action listener.
		this.browserController = new BrowserHelper(context, this, getUrl(), this);
		activeBrowser = null;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	private Context getContext() {
		return context;
	}

	protected boolean isShown() {
		return shown;
	}

	@Override
	public void onActionHandled(OpenTarget openTarget, ActionCategory actionCategory) {
		try {
			switch (openTarget) {
				case OUT_APP:
					if (activeBrowser != null) {
						activeBrowser.onLeaveApplication();
					}
					break;
				case IN_APP:
					break;
			}
		} catch (Exception e) {
		}
	}

	protected void setCallback(BrowserListener callback) {
		this.callback = callback;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	protected void setShown(boolean shown) {
		this.shown = shown;
	}

	protected BrowserListener getCallback() {
		return callback;
	}

	protected String getUrl() {
		return url;
	}

	/**
	 * One use only: the dialog field is never cleared, so a second call throws even after a
	 * dismiss.
	 */
	public void show() throws Exception {
		// Abort if this browser dialog has already been created.
		if (dialog != null) {
			throw new Exception("browser is already running");
		}

		dialog = new Dialog(getContext(), android.R.style.Theme_Black);
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		wlp.windowAnimations = android.R.style.Animation_Translucent;
		dialog.setOnDismissListener(this);
		dialog.setOnKeyListener(this);

		// Create UI elements
		boolean showtoolbar = false;
		// The toolbar is hidden, and the progress bar is built first because the WebView takes it.
		browserController.createToolbar(showtoolbar);
		ProgressBar progressBar = browserController.createProgressBar();
		browserController.createWebView(progressBar, false);
		dialog.setContentView(browserController.getRootLayout());
		dialog.show();

		try {
			// Load Url
			browserController.loadUrlOrMedia();

			// Notify callback
			if (getCallback() != null) {
				// Tells the listener its content is covered while the dialog is up.
				getCallback().setInForeground(false);
			}

			View title = dialog.getWindow().findViewById(android.R.id.title);
			if (title != null) {
				ViewParent titleBar = title.getParent();
				if (titleBar != null && titleBar instanceof View) {
					((View) titleBar).setBackgroundColor(Color.BLACK);
				}
			}
			// Reached only if loading and the title styling succeed; on failure the dialog stays
			// visible but isShown returns false.
			setShown(true);
		} catch (Exception e) {
			AdLogger.error("ADFBrowserDlg->show: " + e.toString());
		}
	}

	@Override
	public void onTitleChanged(String title) {
		// show must have run first; before that the dialog is null.
		dialog.setTitle(title);
	}

	@Override
	public void onCloseRequested() {
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		try {
			// Loading stops first so no more callbacks arrive while the dialog goes away.
			browserController.getWebView().stopLoading();

			if (getCallback() != null) {
				getCallback().setInForeground(true);
			}

			if (browserController.getChromeClient() != null)
				browserController.getChromeClient().onBackPressed();

			// The WebView is destroyed 3000 ms later on its own handler, and any exception at that
			// point is ignored.
			browserController.getWebView().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						browserController.getWebView().destroy();
					} catch (Exception e) {
					}
				}
			}, 3000);

			setShown(false);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Acts only on key up, so each press is handled once; returning false lets the Dialog's
		// own back handling close it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			try {
				// Let the chrome client consume the back press first.
				if (browserController.getChromeClient() != null && browserController.getChromeClient().onBackPressed()) {
					return true;
				}
			} catch (Exception e) {
				AdLogger.error("ADFBrowserDlg->onKey: " + e.toString());
			}
		}
		return false;
	}

	@Override
	public void onActionFailed() {
		// Currently, there are nothing to handle if actionFailed to be invoked.
	}
}
