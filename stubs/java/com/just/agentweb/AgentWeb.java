/* Stand-in for the AgentWeb library (com.just.agentweb), which no served registry has: a WebView with only the members the app calls. */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A WebView put into a parent view, with JavaScript on, an optional progress bar on top, an
 * optional error layout shown when the main page fails to load, and the link handling of
 * {@link DefaultWebClient}.
 */
public class AgentWeb {

    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    private final WebView webView;
    private final JsInterfaceHolder jsInterfaceHolder;
    private final JsAccessEntrace jsAccessEntrace;

    private AgentWeb(WebView webView) {
        this.webView = webView;
        this.jsInterfaceHolder = new JsInterfaceHolder(webView);
        this.jsAccessEntrace = new JsAccessEntrace(webView);
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public WebView getWebView() {
        return webView;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return jsInterfaceHolder;
    }

    public WebLifeCycle getWebLifeCycle() {
        // Only onDestroy exists here, and it only calls WebView.destroy(); the real WebLifeCycle
        // also has onPause and onResume.
        return webView::destroy;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return jsAccessEntrace;
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean indicator;
        private int errorLayoutId = -1;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays = DefaultWebClient.OpenOtherPageWays.ASK;
        private boolean interceptUnknownUrl;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator() {
            indicator = true;
            return this;
        }

        /** The layout shown in place of the page when the main page fails; the click id is not used. */
        public AgentBuilder setMainFrameErrorView(int layoutId, int clickViewId) {
            errorLayoutId = layoutId;
            return this;
        }

        /**
         * The security type is ignored here, so STRICT_CHECK adds none of the real library's
         * checks on JavaScript objects.
         */
        public AgentBuilder setSecurityType(SecurityType securityType) {
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            openOtherPageWays = ways;
            return this;
        }

        public AgentBuilder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        @SuppressLint("SetJavaScriptEnabled")
        public PreAgentWeb createAgentWeb() {
            FrameLayout frame = new FrameLayout(activity);
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
            View errorView = null;
            if (errorLayoutId != -1) {
                errorView = LayoutInflater.from(activity).inflate(errorLayoutId, frame, false);
                errorView.setVisibility(View.GONE);
                frame.addView(errorView);
            }
            ProgressBar progressBar = null;
            if (indicator) {
                progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                frame.addView(progressBar, new FrameLayout.LayoutParams(-1, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
            final View shownOnError = errorView;
            webView.setWebViewClient(new DefaultWebClient(activity, openOtherPageWays, interceptUnknownUrl) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (shownOnError != null) {
                        shownOnError.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (shownOnError != null && request.isForMainFrame()) {
                        shownOnError.setVisibility(View.VISIBLE);
                    }
                }
            });
            final ProgressBar bar = progressBar;
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (bar != null) {
                        bar.setProgress(newProgress);
                        bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                    }
                }
            });
            if (parent != null) {
                if (layoutParams != null) {
                    parent.addView(frame, layoutParams);
                } else {
                    parent.addView(frame);
                }
            }
            AgentWeb agentWeb = new AgentWeb(webView);
            // the page's frame keeps its AgentWeb for as long as the page is shown
            frame.setTag(agentWeb);
            return new PreAgentWeb(agentWeb);
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        /**
         * Does nothing here because createAgentWeb already set up the WebView; in the real
         * library, ready() applies the settings before go().
         */
        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(String url) {
            if (url != null) {
                agentWeb.getWebView().loadUrl(url);
            }
            return agentWeb;
        }
    }
}
