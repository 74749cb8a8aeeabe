/*
 * Holds a creative resource parsed from VAST XML (static, iframe or HTML) with its size and click
 * data, and shows it in an AdContentView web view. Subclasses feed parseElement one tag at a time.
 * loadWebView then builds the markup, wraps it in a full page and loads it once, caching the view
 * for later calls and for pause and resume. While the first load runs, navigation stays inside the
 * view; afterwards each URL the page opens goes to UrlActionHandler, and the outcome reaches
 * subclasses through handleUrlAction. fireClickTrackings sends the click-tracking URLs after macro
 * resolution.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.AdContentView;
import com.briletix.adfalcon.android.sdk.AdWebChromeClient;
import com.briletix.adfalcon.android.sdk.handler.UrlActionHandler;
import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionRequest;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.manager.MacroResolver;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class VastResource extends VastElement {

    private String creativeType;
    private String clickThrough;
    private int width;
    private ArrayList<String> clickTrackings = new ArrayList<>();
    private ArrayList<String> customClicks = new ArrayList<>();
    private int height;
    private String htmlResource;
    private String staticResourceUrl;
    private String iframeResource;
    /**
     * Wraps the context of the last loadWebView call. It is used for the web view, its chrome
     * client and URL action requests.
     */
    private ContextWrapper contextWrapper;
    /**
     * Created by the first loadWebView call and returned by every later one, whatever context or
     * layout those calls pass.
     */
    private AdContentView webView;
    /**
     * Set true by loadWebView and cleared once the page finishes. While it is true,
     * shouldOverrideUrlLoading lets navigation proceed inside the view.
     */
    private boolean loading;

    /**
     * Only the first resource that is set is used, checked in this order: HTML, then static, then
     * iframe. The result is empty when none is set. A click-through wraps whatever was chosen in an
     * anchor.
     */
    private String buildMarkup() {

        // a known size is used as is, otherwise fill the whole view
        String width = this.getWidth() > 0 ? "" + this.getWidth() : "100%";
        // Example: width 300 and height 0 give width='300' and height='100%'. Both are already
        // strings, so the default locale in the format calls cannot change their digits.
        String height = this.getHeight() > 0 ? "" + this.getHeight() : "100%";

        String markup = "";

        if (this.getHtmlResource() != null) {

            // HTML content goes into the page as it is, without encoding.
            markup = this.getHtmlResource();

        } else if (this.getStaticResourceUrl() != null) {

            // Only creative types containing image or javascript produce a tag. A static resource
            // stored without a creative type, or with another type, gives empty markup. htmlEncode
            // escapes quotes, so the URL stays inside the single-quoted attribute.
            if (this.getCreativeType() != null && this.getCreativeType().toLowerCase().contains("image")) {

                markup = String.format(Locale.getDefault(), "<img src='%s' width='%s' height='%s'/>",
                        TextUtils.htmlEncode(this.getStaticResourceUrl()), width, height);

            } else if (this.getCreativeType() != null && this.getCreativeType().toLowerCase().contains("javascript")) {

                markup = String.format(Locale.getDefault(), "<script src='%s' width='%s' height='%s'></script>",
                        TextUtils.htmlEncode(this.getStaticResourceUrl()), width, height);

            }

        } else if (this.getIframeResource() != null) {

            markup = String.format(Locale.getDefault(), "<iframe style='frameBorder:0px; border:none; scrolling:no;'" +
                            " frameBorder='0px' border='none' src='%s' width='%s' height='%s'/>", TextUtils.htmlEncode(this.getIframeResource()),
                    width, height);
        } else {

            // Empty markup here still reaches the anchor wrapping and the page template below.
            markup = "";
        }

        if (this.getClickThrough() != null) {

            // The link target is encoded like the resource URLs, while the markup inside it is
            // not.
            markup = String.format(Locale.getDefault(), "<a href='%s'>%s</a>", TextUtils.htmlEncode(this.getClickThrough()), markup);

        }

        return markup;

    }

    public void attachContext(Context context) {
        // Makes a new wrapper on every call. loadWebView calls this before anything reads
        // getContextWrapper.
        this.contextWrapper = new ContextWrapper(context);
    }

    public AdContentView getWebView(Context parent) throws Exception {
        // Same as loadWebView, with no layout passed to the chrome client.
        return this.loadWebView(parent, null);
    }

    public AdContentView loadWebView(Context parent, RelativeLayout rl) throws Exception {

        // Because the cached view is returned here, the size fallback, markup and listeners are
        // set up only on the first call.
        if (this.webView != null) {

            return this.webView;
        }

        this.attachContext(parent);
        
        // If either side is under 10, both sides are replaced by the screen size divided by
        // density. For example, a 1080 x 1920 screen at density 3.0 gives 360 x 640. The stored
        // size changes, so getWidth and getHeight report the new values afterwards.
        if (this.getWidth() < 10 || this.getHeight() < 10) {
            // fallback, auto fit to screen
            com.briletix.adfalcon.android.sdk.DeviceScreen deviceScreen = com.briletix.adfalcon.android.sdk.DeviceScreen.getInstance(parent);
            int width = (int) (deviceScreen.getScreenWidth() / deviceScreen.getDensity());
            int height = (int) (deviceScreen.getScreenHeight() / deviceScreen.getDensity());
            this.setWidth(width);
            this.setHeight(height);
        }

        String markup = this.buildMarkup(); // after override for webView size.

        this.webView = new AdContentView(this.getContextWrapper());

        com.briletix.adfalcon.android.sdk.util.WebViewUtil.configure(this.webView);

        // Set before the page loads, so the first navigation is not sent to the URL action
        // handler.
        this.setLoading(true);
        String str = "<html><head><style type='text/css'> html { -webkit-text-size-adjust: none;} </style> " +
                "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, " +
                "user-scalable=no\" /></head><body style='margin-left:0px; margin-right:0px; margin-top:0px; " +
                "margin-bottom:0px;padding-bottom:0px; padding-left:0px; padding-right:0px; padding-top:0px; background-color:" +
                "transparent; border:none' bgcolor='transparent'>%s</body></html>";
        // The markup is passed as a format argument, so any % in it is kept as it is.
        String data = String.format(Locale.getDefault(), str, markup);
        AdFalconNetworkBridge.webviewLoadDataWithBaseURL(webView, "", data, "text/html", "UTF-8", null);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // The layout given to loadWebView reaches only the chrome client.
        webView.setWebChromeClient(new AdWebChromeClient(this.getContextWrapper(), rl, null));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Does not clear the loading flag; only handlePageFinished does.
                VastResource.this.onLoadError();
            }

            // Not a WebViewClient callback; onPageFinished below calls it after reporting to
            // CreativeInfoManager. onPageLoaded runs before the loading flag is cleared.
            public void handlePageFinished(WebView webView, String url) {

                super.onPageFinished(webView, url);

                VastResource.this.onPageLoaded();

                VastResource.this.setLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the initial content load stays inside the web view
                if (VastResource.this.isLoading()) {
                    return false;
                }

                // Once the page has finished, each navigation is handed to UrlActionHandler and
                // true is returned, so the web view does not load that URL itself.
                UrlActionHandler handler = new UrlActionHandler();

                UrlActionRequest request = new UrlActionRequest(url, VastResource.this.getContextWrapper(), false, true, null,
                        view);

                UrlActionListener listener = new UrlActionListener() {
                    @Override
                    public void onActionHandled(OpenTarget target, ActionCategory category) {
                        // Only a handled action reaches the subclass; a failed action is ignored.
                        VastResource.this.handleUrlAction(target, category);
                    }

                    @Override
                    public void onActionFailed() {
                    }
                };

                request.setListener(listener);
                handler.dispatchAction(request);
                return true;

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Each loaded resource, finished page and intercepted request is also reported to
                // CreativeInfoManager under the SDK package name.
                CreativeInfoManager.onResourceLoaded("com.briletix.adfalcon.android.sdk", view, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Logger.d("AdFalcon|SafeDK: Execution> Lcom/briletix/adfalcon/android/sdk/video/vast/model/OooOOO0$OooO00o;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
                CreativeInfoManager.onWebViewPageFinished("com.briletix.adfalcon.android.sdk", webView, url);
                this.handlePageFinished(webView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // The default response from super is passed to CreativeInfoManager, and the web
                // view uses whatever that call returns.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.briletix.adfalcon.android.sdk",
                                webView, webResourceRequest, super.shouldInterceptRequest(webView, webResourceRequest));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
                return CreativeInfoManager.onWebViewResponse("com.briletix.adfalcon.android.sdk", s, super.shouldInterceptRequest(webView, s));
            }

        });

        return webView;

    }

    public void fireClickTrackings(Context context, MacroResolver macroServiceContext) {

        // Each URL is macro-resolved in list order before sending. Any exception, including one
        // from a null click-tracking list or from the resolver, is logged instead of thrown. An
        // exception raised before sendTrackers means no URL is sent.
        try {

            Vector<String> trackings = new Vector<>();

            for (String link : this.getClickTrackings()) {

                trackings.add(macroServiceContext.resolve(link));

            }

            TrackerHelper helper = new TrackerHelper(context, trackings);

            helper.sendTrackers(null, null);

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Called after the page finishes loading, before the loading flag is cleared.
     */
    protected abstract void onPageLoaded();

    /**
     * Called from onReceivedError; the loading flag keeps its value.
     */
    protected abstract void onLoadError();

    /**
     * Called when UrlActionHandler reports a navigation as handled.
     */
    protected abstract void handleUrlAction(OpenTarget actionOpenTarget, ActionCategory category);

    public void setContextWrapper(ContextWrapper contextWrapper) {
        this.contextWrapper = contextWrapper;
    }

    public void setClickTrackings(ArrayList<String> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCustomClicks(ArrayList<String> customClicks) {
        this.customClicks = customClicks;
    }

    public String getClickThrough() {
        return this.clickThrough;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ArrayList<String> getClickTrackings() {
        return this.clickTrackings;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public void setHtmlResource(String htmlResource) {
        this.htmlResource = htmlResource;
    }

    public ContextWrapper getContextWrapper() {
        return this.contextWrapper;
    }

    public ArrayList<String> getCustomClicks() {
        return this.customClicks;
    }

    public void setIframeResource(String iframeResource) {
        this.iframeResource = iframeResource;
    }

    public void setCreativeType(String creativeType) {
        this.creativeType = creativeType;
    }

    public String getCreativeType() {
        return this.creativeType;
    }

    public void setStaticResourceUrl(String staticResourceUrl) {
        this.staticResourceUrl = staticResourceUrl;
    }

    public int getHeight() {
        return this.height;
    }

    public String getHtmlResource() {
        return this.htmlResource;
    }

    public String getIframeResource() {
        return this.iframeResource;
    }

    public int getWidth() {
        return this.width;
    }

    public String getStaticResourceUrl() {
        return this.staticResourceUrl;
    }

    public boolean isLoading() {
        return this.loading;
    }


    /**
     * Does nothing until loadWebView has created the view; the same holds for resumeWebView.
     */
    public void pauseWebView() {
        if (this.webView != null) {
            this.webView.pauseContent();
        }
    }


    public void resumeWebView() {
        if (this.webView != null) {
            this.webView.resumeContent();
        }
    }

    @Override
    public void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Handles only the current tag and does not loop. VastIcon, for example, calls it once for
        // each child start tag.
        super.parseElement(parser);

        String tagName = parser.getName();

        if (tagName == null) {
            return;
        }

        // Tags are matched by lower-cased substring, so prefixed names count too: IconClickThrough
        // and CompanionClickThrough both match clickthrough. The order of these checks decides
        // which branch a name takes.
        if (tagName.toLowerCase().contains("staticresource")) {

            String creativeType = parser.getAttributeValue(null, "creativeType");

            // A static resource with any other creative type is skipped, and its text is not
            // consumed. A missing type still stores the URL but keeps any earlier creative type.
            if (creativeType == null || creativeType.toLowerCase().contains("image") ||
                    creativeType.toLowerCase().contains("javascript")) {

                if (creativeType != null) {

                    this.setCreativeType(creativeType);
                }

                // nextText leaves the parser on this element's end tag, as in the branches below.
                this.setStaticResourceUrl(parser.nextText().trim());
            }

        } else if (tagName.toLowerCase().contains("iframeresource")) {

            this.setIframeResource(parser.nextText().trim());

        } else if (tagName.toLowerCase().contains("htmlresource")) {

            this.setHtmlResource(parser.nextText().trim());

        } else if (tagName.toLowerCase().contains("clickthrough")) {

            // A later click-through replaces the earlier one. Tracking and custom-click URLs
            // instead accumulate in document order.
            this.setClickThrough(parser.nextText().trim());

        } else if (tagName.toLowerCase().contains("clicktracking")) {

            // Recreated if a setter left the list null; the custom-click list below is guarded the
            // same way.
            if (this.getClickTrackings() == null) {

                this.setClickTrackings(new ArrayList<String>());
            }

            this.getClickTrackings().add(parser.nextText().trim());

        } else if (tagName.toLowerCase().contains("customclick")) {

            if (this.getCustomClicks() == null) {

                this.setCustomClicks(new ArrayList<String>());
            }

            this.getCustomClicks().add(parser.nextText().trim());

        } else {

            // Any other tag, such as the resource's own outer element, may carry the size, and
            // absent attributes keep the previous values. In a subclass that overrides setHeight
            // and setWidth, these calls go to that subclass's fields.
            String height = parser.getAttributeValue(null, "height");
            String width = parser.getAttributeValue(null, "width");

            if (height != null) {

                this.setHeight(ActivityUtil.parseInt(height));
            }

            if (width != null) {

                this.setWidth(ActivityUtil.parseInt(width));

            }
        }

    }
}
