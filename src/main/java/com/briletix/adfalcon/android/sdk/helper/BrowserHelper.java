/*
 * Builds and drives an in-app browser screen: a lazily created root RelativeLayout that holds a
 * bottom toolbar, a progress bar and an AdContentView placed above the toolbar. Callers create the
 * toolbar and progress bar before the web view, because createWebView takes the progress bar and
 * positions itself by the toolbar's id, then call loadUrlOrMedia to show the configured URL. The
 * page callbacks onPageStarted and onPageFinished swap the refresh and stop icons, update back and
 * forward state, and pass titles to the BrowserCallback. Clicks on the five toolbar buttons are
 * routed through onClick to navigation, reload or stop, closing, or opening the page through the
 * URL action handler.
 */
package com.briletix.adfalcon.android.sdk.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.ADFActivity;
import com.briletix.adfalcon.android.sdk.ADFBrowser;
import com.briletix.adfalcon.android.sdk.AdActivityBridge;
import com.briletix.adfalcon.android.sdk.AdContentView;
import com.briletix.adfalcon.android.sdk.AdLogger;
import com.briletix.adfalcon.android.sdk.BrowserWebViewClient;
import com.briletix.adfalcon.android.sdk.ProgressChromeClient;
import com.briletix.adfalcon.android.sdk.handler.UrlActionHandler;
import com.briletix.adfalcon.android.sdk.images.ButtonState;
import com.briletix.adfalcon.android.sdk.images.IconLoader;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;
import com.briletix.adfalcon.android.sdk.util.GsonTypes;
import com.briletix.adfalcon.android.sdk.util.ViewUtils;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;
import com.safedk.android.utils.Logger;

public class BrowserHelper implements View.OnClickListener {

    /**
     * Fixed view ids so RelativeLayout rules can refer to siblings; TOOLBAR_ID is used by the web
     * view's ABOVE rule.
     */
    private final int WEB_VIEW_ID = 100;
    private final int PROGRESS_BAR_ID = 101;
    private final int TOOLBAR_ID = 102;
    private final int BACK_BUTTON_ID = 103;
    private final int FORWARD_BUTTON_ID = 104;
    private final int REFRESH_BUTTON_ID = 105;
    private final int CLOSE_BUTTON_ID = 106;
    private final int OPEN_BUTTON_ID = 107;
    private UrlActionListener actionListener;
    private BrowserCallback callback;
    private AdContentView webView;
    private ProgressChromeClient chromeClient;

    /**
     * Used to build every view and to start activities.
     */
    private Context context;


    /**
     * The URL given at construction; navigation inside the web view does not change it.
     */
    private String url;
    private IconLoader imageProvider;
    private RelativeLayout rootLayout;
    private ImageButton backButton;

    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton openButton;
    private ImageButton closeButton;

    public BrowserHelper(Context c, BrowserCallback cb, String url, UrlActionListener actionListener) {
        setContext(c);
        setCallback(cb);
        setUrl(url);
        setActionListener(actionListener);
        setImageProvider(new IconLoader());
    }

    /**
     * Enabled state and icon both follow the web view's history, so a disabled button always shows
     * the disabled icon.
     */
    private void updateNavButtons(WebView webView) throws Exception {
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
        backButton.setImageBitmap(getImageProvider().getBackIcon(
                webView.canGoBack() ? ButtonState.normal
                        : ButtonState.disable, getContext()));
        forwardButton.setImageBitmap(getImageProvider().getForwardIcon(
                webView.canGoForward() ? ButtonState.normal
                        : ButtonState.disable, getContext()));
    }

    private void addBackButton(LinearLayout toolbar) throws Exception {
        backButton = createToolbarButton();
        backButton.setId(BACK_BUTTON_ID);
        // Starts disabled because a fresh web view has no history.
        backButton.setEnabled(false);

        try {
            // An icon load failure is swallowed, so the button is still added, just without an
            // image.
            backButton.setImageBitmap(getImageProvider().getBackIcon(
                    ButtonState.disable, getContext()));
        } catch (Exception e) {
            // Nothing to do
        }
        toolbar.addView(backButton);
    }

    /**
     * Passes the clicked url to the url action handler.
     *
     * @param context
     * @param url
     * @param isInApp
     */
    private boolean handleUrl(Context context, String url, boolean isInApp, boolean needInteraction, WebView webView, boolean doHyperlink) {
        // Makes a new UrlActionHandler per call and returns its result; onClick ignores that
        // result.
        return new UrlActionHandler().handleUrl(context, url, isInApp, needInteraction, getActionListener(), webView);
    }

    private void addOpenButton(LinearLayout toolbar) throws Exception {
        openButton = createToolbarButton();
        openButton.setId(OPEN_BUTTON_ID);

        try {
            openButton.setImageBitmap(getImageProvider().getBrowserIcon(
                    ButtonState.normal, getContext()));
        } catch (Exception e) {
            // Nothing to do
        }
        toolbar.addView(openButton);
    }

    private void addCloseButton(LinearLayout toolbar) throws Exception {
        closeButton = createToolbarButton();
        closeButton.setId(CLOSE_BUTTON_ID);

        try {
            closeButton.setImageBitmap(getImageProvider().getCloseIcon(
                    ButtonState.normal, getContext()));
        } catch (Exception e) {
            // Nothing to do
        }
        toolbar.addView(closeButton);
    }

    private void addForwardButton(LinearLayout toolbar) throws Exception {
        forwardButton = createToolbarButton();
        forwardButton.setId(FORWARD_BUTTON_ID);
        // Starts disabled for the same reason as the back button.
        forwardButton.setEnabled(false);

        try {
            forwardButton.setImageBitmap(getImageProvider().getForwardIcon(
                    ButtonState.disable, getContext()));
        } catch (Exception e) {
            // Nothing to do
        }
        toolbar.addView(forwardButton);
    }

    private void addRefreshButton(LinearLayout toolbar) throws Exception {
        refreshButton = createToolbarButton();
        refreshButton.setId(REFRESH_BUTTON_ID);

        try {
            refreshButton.setImageBitmap(getImageProvider().getRefreshIcon(
                    ButtonState.normal, getContext()));
        } catch (Exception e) {
            // Nothing to do
        }
        toolbar.addView(refreshButton);
    }

    private ImageButton createToolbarButton() throws Exception {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Every button shares this click listener, and onClick tells them apart by identity.
        button.setOnClickListener(this);
        // All buttons get the same weight, so they split the toolbar row evenly.
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewUtils.getMatchParent(), LinearLayout.LayoutParams.WRAP_CONTENT, .25f));
        return button;
    }

    public void setActionListener(UrlActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public LinearLayout createToolbar(boolean alwaysDark) throws Exception {
        LinearLayout toolbar = new LinearLayout(getContext());
        // Without alwaysDark, the toolbar keeps the LinearLayout's default background.
        if (alwaysDark) {
            toolbar.setBackgroundColor(android.graphics.Color.BLACK);
        }
        toolbar.setId(TOOLBAR_ID);

        RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(
                ViewUtils.getMatchParent(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(toolbarLayout);
        // Pins the toolbar to the bottom of the root layout.
        toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);

        // The order of these calls sets the left-to-right order of the buttons.
        addBackButton(toolbar);
        addForwardButton(toolbar);
        addRefreshButton(toolbar);
        addOpenButton(toolbar);
        addCloseButton(toolbar);
        getRootLayout().addView(toolbar);
        return toolbar;
    }

    public ProgressBar createProgressBar() throws Exception {
        ProgressBar progressBar = ViewUtils.createProgressBar(getContext(),
                android.R.attr.progressBarStyleInverse);
        progressBar.setId(PROGRESS_BAR_ID);
        ViewUtils.setViewBackground(getContext(), progressBar, ViewUtils.createOvalDrawable());
        // Added to the shared root layout before the web view, so createWebView has to bring it
        // back to the front.
        getRootLayout().addView(progressBar);
        return progressBar;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public AdContentView createWebView(ProgressBar progressBar, boolean isFullScreen) throws Exception {
        // The chrome client receives the root layout and progress bar so it can show loading
        // progress.
        setChromeClient(new ProgressChromeClient(
                getContext(), getRootLayout(), progressBar));
        // Receives this helper, which gives the client access to the page callbacks below.
        BrowserWebViewClient webClient = new BrowserWebViewClient(getContext(), isFullScreen, true,
                getActionListener(), this);

        webView = new AdContentView(getContext());
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(getChromeClient());
        webView.setId(WEB_VIEW_ID);
        RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
                ViewUtils.getMatchParent(), ViewUtils.getMatchParent());
        webViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        // Fills the space from the top of the root down to the toolbar, which works only if
        // createToolbar has already added a view with TOOLBAR_ID.
        webViewLayout.addRule(RelativeLayout.ABOVE, TOOLBAR_ID);

        GsonTypes.applyDefaults(webView);
        getRootLayout().addView(webView, webViewLayout);
        // Keeps the progress bar drawn over the web view that was just added on top of it.
        progressBar.bringToFront();
        return webView;
    }


    /**
     * Runs after a load completes: restores the refresh icon replaced by the stop icon in
     * onPageStarted, and reports the title only when it is non-empty.
     */
    public void onPageFinished(WebView view, String url) {
        try {
            refreshButton.setImageBitmap(getImageProvider().getRefreshIcon(
                    ButtonState.normal, getContext()));
            updateNavButtons(view);
            if (view.getTitle() != null && view.getTitle().length() > 0) {
                getCallback().onTitleChanged(view.getTitle());
            }
        } catch (Exception e) {
            AdLogger.error("ADFBrowserHelper->onPageFinished: " + e.toString());
        }

    }

    public void setCallback(BrowserCallback callback) {
        this.callback = callback;
    }

    public void setImageProvider(IconLoader imageProvider) {
        this.imageProvider = imageProvider;
    }

    public void setChromeClient(ProgressChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    public void setWebView(AdContentView webView) {
        this.webView = webView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BrowserCallback getCallback() {
        return callback;
    }

    /**
     * While a page loads, its URL stands in as the title and the refresh button shows a stop icon,
     * matching onClick, which stops loading when progress is under 100.
     */
    public void onPageStarted(WebView view, String url) {
        try {
            getCallback().onTitleChanged(url);
            refreshButton.setImageBitmap(getImageProvider().getStopIcon(
                    ButtonState.normal, getContext()));
            updateNavButtons(view);
        } catch (Exception e) {
            AdLogger.error("ADFBrowserHelper->onPageStarted: " + e.toString());
        }
    }

    public ProgressChromeClient getChromeClient() {
        return chromeClient;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the configured URL, not the web view's current one.
     */
    public String getUrl2() {
        return url;
    }

    public IconLoader getImageProvider() {
        return imageProvider;
    }

    /**
     * Created on first use, so every view added by this helper shares one root; width matches the
     * parent and height wraps its content.
     */
    public RelativeLayout getRootLayout() {
        if (rootLayout != null)
            return rootLayout;
        rootLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams wvrlp = new RelativeLayout.LayoutParams(ViewUtils.getMatchParent(),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(wvrlp);
        return rootLayout;
    }

    public AdContentView getWebView() {
        return webView;
    }

    public UrlActionListener getActionListener() {
        return actionListener;
    }

    /**
     * A URL containing .mp4, .mp3 or .3gp anywhere, in any case, opens ADFActivity with the URL in
     * the "url" extra. Any other URL loads in the web view. Exceptions, including the one from a
     * null URL, are logged and not rethrown.
     */
    public void loadUrlOrMedia() {

        try {
            if (getUrl2().toLowerCase().contains(".mp4") || getUrl2().toLowerCase().contains(".mp3") || getUrl2().toLowerCase().contains(".3gp")) {
                // A fresh bridge is stored in ADFActivity's static field before the activity is
                // launched.
                ADFActivity.bridge = new AdActivityBridge();
                Intent intent = new Intent(getContext(), ADFActivity.class);
                intent.putExtra("url", getUrl2());
                startActivityWithBrandSafety(getContext(), intent);
            }
            else {
                // Non-media URLs load in this helper's web view, so createWebView must have run
                // first.
                AdFalconNetworkBridge.webviewLoadUrl(getWebView(), getUrl2());
            }
        } catch (Exception e) {
            AdLogger.error("ADFBrowserHelper->loadUrlOrMedia: " + e.toString());
        }
    }

    public void setContext(Context c) {
        this.context = c;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == backButton) {
                if (getWebView().canGoBack()) {
                    getWebView().goBack();
                }
            } else if (v == forwardButton) {
                if (getWebView().canGoForward()) {
                    getWebView().goForward();
                }
            } else if (v == refreshButton) {
                // Progress under 100 means a load is running, so the button acts as stop.
                if (getWebView().getProgress() < 100) {
                    getWebView().stopLoading();
                } else if (getWebView().getUrl() == null) {
                    loadUrlOrMedia();
                } else {
                    getWebView().reload();
                }
            } else if (v == closeButton) {
                getCallback().close();
            } else if (v == openButton) {
                try {
                    String url = null;
                    // Prefers the page currently shown and falls back to the configured URL.
                    if (getWebView().getUrl() == null)
                        url = getUrl2();
                    else
                        url = getWebView().getUrl();

                    // Passes isInApp false for this URL.
                    handleUrl(getContext(), url, false, false, getWebView(), true);
                    // Closes the browser afterwards unless the context is ADFBrowser itself.
                    if (!(getContext() instanceof ADFBrowser)) {
                        getCallback().close();
                    }
                } catch (Exception e) {
                    AdLogger.error("ADFBrowserHelper->onViewabilityClick: "
                            + e.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    // Starts the activity after reporting the intent to the brand safety tracker
    public static void startActivityWithBrandSafety(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns before anything is reported or started.
        if (intent == null) {
            return;
        }
        // Reports the intent together with the SDK package name before the activity starts.
        BrandSafetyUtils.detectAdClick(intent, "com.briletix.adfalcon.android.sdk");
        context.startActivity(intent);
    }
}
