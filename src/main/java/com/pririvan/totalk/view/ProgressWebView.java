/*
 * WebView that draws a thin progress bar across its top and routes JavaScript alert and confirm
 * calls to a toast and a dialog. The two-argument constructor, the one used when inflating from
 * XML, treats its context as an AppCompatActivity. It installs the chrome client that sends load
 * progress to the bar and page titles to that activity's action bar. Every constructor first
 * passes its context through wrapContext.
 */
package com.pririvan.totalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLogger;

public class ProgressWebView extends WebView {

    /**
     * Set only in the two-argument constructor; the chrome client reads its action bar whenever a
     * title arrives.
     */
    private AppCompatActivity activity;
    private WebProgressBar progressBar;

    public ProgressWebView(Context context) {
        super(wrapContext(context));
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
        try{
            // The cast uses the unwrapped context. If it is not an AppCompatActivity, the
            // exception is caught and logged, and no bar is added and no chrome client is set.
            activity = (AppCompatActivity) context;
            // The bar is as wide as the WebView, 6 pixels high and placed at x 0, y 0, using the
            // AbsoluteLayout params that WebView accepts for its children.
            progressBar = new WebProgressBar(context);
            //此处progressBar为代表进度的progressBar
            progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    6, 0, 0));
            this.addView(progressBar);
            AppLogger.debug("ProgressWebView, addView");
            // chromeClient is a field initialised before this constructor body runs, so it already
            // exists here.
            setWebChromeClient(chromeClient);
        }catch (Exception e){
            AppLogger.error("ProgressWebView, Exception: " + e);
        }
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapContext(context), attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(wrapContext(context), attrs, defStyleAttr, defStyleRes);
    }

    // SDK 21、22 上用新的 Configuration 创建 Context，其它版本直接返回原 Context
    public static Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final Configuration config = new Configuration();
            return context.createConfigurationContext(config);
        }
        return context;
    }

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert becomes a short toast and is confirmed at once; returning true stops
            // WebView from showing its own dialog.
            ToastUtils.showShort(message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be dismissed except by a button, so the page's confirm call always
            // ends in confirm or cancel.
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
            dialog.setTitle(R.string.remind).setMessage(message);
            dialog.setPositiveButton(R.string.ok, (dialogInterface, which) -> result.confirm())
            .setNegativeButton(R.string.cancel, (dialogInterface, which) -> result.cancel())
            .setCancelable(false)
            .create()
            .show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and goes straight to the bar.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are ignored, so the action bar keeps its previous title.
            if (!TextUtils.isEmpty(title)) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Each accepted type is logged at error level, then the default handling runs, which
            // returns false.
            String[] keyWords = fileChooserParams.getAcceptTypes();
            for(int i = 0; i < keyWords.length; i++) {
                AppLogger.error("\u63a5\u6536\u5230\u7684\u7c7b\u578b\u4e3a:" + keyWords[i]);
            }

            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    };
}
