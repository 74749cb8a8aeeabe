/*
 * Shows a web page or web game in a WebView, built from intent extras: a base URL plus an optional
 * Bundle turned into a query string. In game mode the window goes fullscreen and the action bar is
 * hidden. An optional banner from the first configured ad source is loaded, and play time is
 * posted to the server when the activity is destroyed. A loaded banner is wrapped with a close
 * control that CountDownHandler reveals after a countdown. Links with the getau scheme are
 * answered by calling a page JavaScript function with signed parameters, and back handling walks
 * the WebView history before finishing.
 */
package com.pririvan.totalk.ui.other;

import AdListenerHolder.BannerAdCallback;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.admob.AdmobGameBannerAd;
import com.pririvan.tkmob.adsource.mintegral.BannerAd;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.ProgressWebView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    /**
     * Game id from the "gameId" extra; sent as gameId in the play-time record, or as an empty
     * string when absent.
     */
    private String uid;
    /**
     * Wall-clock start of the game session in milliseconds, set in onCreate only in game mode.
     */
    private long mGameStartTime;
    /**
     * True when the "isGame" extra is set; it selects fullscreen, the hidden action bar, banner
     * ads, play-time recording and the game exit dialog.
     */
    private boolean sIsGame;

    private ProgressWebView mWebView;
    /**
     * Host of the initial URL; getau links are answered only while the current page has this same
     * host.
     */
    private String mHost;

    /**
     * Counts down before the banner's close control appears. It holds the activity through a
     * WeakReference, so queued delayed messages don't keep a destroyed activity reachable, and
     * every access re-reads the reference. Traced: resetCountDown sets 15, the first immediate
     * message shows 14, and each later message one second apart shows one less. The message that
     * reaches 0 hides the number, shows the close icon and arms the click listener, about 14
     * seconds after the first number.
     */
    public static class CountDownHandler extends Handler {

        public static final int MSG_COUNT_DOWN = 1;

        private static final int COUNT_DOWN_SECONDS = 15;

        private int secondsLeft = COUNT_DOWN_SECONDS;

        WeakReference<WebActivity> activityRef;

        public CountDownHandler(WebActivity a) {
            activityRef = new WeakReference<>(a);

        }

        /**
         * Returns true while another tick should be scheduled; it returns false when seconds reach
         * zero, or when the activity or either view is gone, which stops the countdown.
         */
        private boolean updateCountDown(int seconds) {
            if (activityRef.get() == null
                    || activityRef.get().mCloseImg == null
                    || activityRef.get().mCountDownTv == null) {
                return false;
            }

            if (seconds > 0) {
                if (activityRef.get().mCountDownTv.getVisibility() != View.VISIBLE) {
                    activityRef.get().mCountDownTv.setVisibility(View.VISIBLE);
                }
                if (activityRef.get().mCloseImg.getVisibility() == View.VISIBLE) {
                    activityRef.get().mCloseImg.setVisibility(View.GONE);
                }
                activityRef.get().mCountDownTv.setText("" + seconds);

                return true;
            } else {
                if (activityRef.get().mCountDownTv.getVisibility() == View.VISIBLE) {
                    activityRef.get().mCountDownTv.setVisibility(View.GONE);
                }
                if (activityRef.get().mCloseImg.getVisibility() != View.VISIBLE) {
                    activityRef.get().mCloseImg.setVisibility(View.VISIBLE);
                }
                // The close listener is attached only here, so taps before the countdown ends do
                // nothing.
                activityRef.get().mCloseLayout.setOnClickListener(this::onCloseClick);

                return false;
            }
        }

        /**
         * Destroys whichever banner was created, hides the whole ad container and clears the
         * activity's listener field.
         */
        private void onCloseClick(View v) {
            if (activityRef.get().mAdmobGameBanner != null) {
                activityRef.get().mAdmobGameBanner.destroy();
            }
            if (activityRef.get().mMintegralGameBanner != null) {
                activityRef.get().mMintegralGameBanner.destroy();
            }

            activityRef.get().mBannerAdLayout.setVisibility(View.GONE);
            activityRef.get().mAdListener = null;
        }

        /**
         * Restores the full count and drops any pending tick, so the next sendEmptyMessage starts
         * a single fresh countdown.
         */
        public void resetCountDown() {
            secondsLeft = COUNT_DOWN_SECONDS;

            if (hasMessages(MSG_COUNT_DOWN)) {
                removeMessages(MSG_COUNT_DOWN);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    secondsLeft--;
                    boolean hasNextTime = updateCountDown(secondsLeft);
                    if (hasNextTime) {
                        sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000L);
                    } else {
                        // Both a finished and an aborted countdown end here, leaving no tick
                        // queued.
                        resetCountDown();
                    }
                    break;
            }
        }
    }

    /**
     * Container for the game banner; set only when game ads are requested, and cleared in
     * onDestroy so late ad callbacks return early.
     */
    private RelativeLayout mBannerAdLayout;
    private RelativeLayout mCloseLayout;
    private ImageView mCloseImg;
    private TextView mCountDownTv;

    /**
     * Receives a loaded banner from either ad source. Only the first ad is shown: once the
     * container has a child, later loads are dropped. The ad view goes inside an inflated wrapper
     * whose close views are stored in activity fields, because CountDownHandler reads them through
     * the activity.
     */
    private BannerAdCallback mAdListener = new BannerAdCallback() {
        @Override
        public void onAdLoaded(final View adView, String sourceName) {
            if (mBannerAdLayout == null) {
                return;
            }

            if (mBannerAdLayout.getChildCount() > 0) {
                return;
            }

            View inflate = View.inflate(App.instance(), R.layout.game_banner_ad_layout, null);
            LinearLayout bannerAdLayout = inflate.findViewById(R.id.ad_layout);
            mCloseLayout = inflate.findViewById(R.id.close_layout);
            mCloseImg = inflate.findViewById(R.id.close_iv);
            mCountDownTv = inflate.findViewById(R.id.close_tv);
            bannerAdLayout.addView(adView);
            mBannerAdLayout.addView(inflate);
            // A new handler is made for each shown ad; it is reset before the first message so the
            // count starts at 15.
            CountDownHandler countDownHandler = new CountDownHandler(WebActivity.this);
            countDownHandler.resetCountDown();
            countDownHandler.sendEmptyMessage(CountDownHandler.MSG_COUNT_DOWN);
        }
    };

    private AdmobGameBannerAd mAdmobGameBanner;
    private BannerAd mMintegralGameBanner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sIsGame = intent.getBooleanExtra("isGame", false);
        uid = intent.getStringExtra("gameId");
        if (sIsGame) {
            // The fullscreen flags are set before setContentView.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mGameStartTime = System.currentTimeMillis();
        }

        setContentView(R.layout.activity_webview);

        boolean showAd = intent.getBooleanExtra("showAd", false);
        if (sIsGame && showAd) {
            // After TkMobUtils.disposeAdSource processes the list, only its first entry is used;
            // its getAdSource name picks AdMob or Mintegral, and any other name loads no banner.
            List<AdSourceVO> sources = AppConfig.getInstance().getGameAdSources();
            TkMobUtils.disposeAdSource(sources);
            mBannerAdLayout = findViewById(R.id.ad_layout);
            if (sources != null && !sources.isEmpty()) {
                AdSourceVO sourceVO = sources.get(0);
                Bundle adParams = AdSourceFactory.createAdParams(sourceVO);
                if (TextUtils.equals(AdmobConfig.platformName, sourceVO.getAdSource())) {
                    mAdmobGameBanner = new AdmobGameBannerAd();
                    mAdmobGameBanner.load(this, adParams, mAdListener);
                } else if (TextUtils.equals(MintegralHelper.sourceName, sourceVO.getAdSource())) {
                    mMintegralGameBanner = new BannerAd();
                    mMintegralGameBanner.load(this, mAdListener, adParams);
                }
            }
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (sIsGame) {
                supportActionBar.hide();
            } else {
                supportActionBar.setTitle("");
            }
        }
        String url = intent.getStringExtra("url");
        Bundle params = intent.getBundleExtra("params");
        String paramsStr = null;
        // Each key and value is encoded with Uri.encode, and null values are written as empty.
        // Example: {a: "x y", b: null} gives "a=x%20y&b=", in the order of the Bundle's key set.
        if (params != null) {
            Set<String> keys = params.keySet();
            if (keys != null && keys.size() > 0) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = params.get(key);
                    sb.append(Uri.encode(key)).append("=").append(value == null ? "" : Uri.encode(String.valueOf(value)));
                    if (iterator.hasNext()) {
                        sb.append("&");
                    }
                }

                paramsStr = sb.toString();
            }
        }

        if (!TextUtils.isEmpty(paramsStr)) {
            if (url.endsWith("?")) {
                url += paramsStr;
            } else {
                url += "?" + paramsStr;
            }
        }

        mWebView = findViewById(R.id.web_view);
        mWebView.setWebViewClient(mWebViewClient);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        enableHTML5AppCache(webSettings);
        // The host is read after the parameters are appended; a null URL leaves mHost null, which
        // turns off getau handling.
        mHost = url == null ? null : Uri.parse(url).getHost();
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
        // Cleared so that an ad arriving after destruction returns early in onAdLoaded.
        mBannerAdLayout = null;
        mAdListener = null;
        // Play time is recorded, and the interstitial check receives the activity now on top,
        // since this one is going away.
        if (sIsGame) {
            recordPlayTime();
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().getTopActivity());
        }
        if (mAdmobGameBanner != null) {
            mAdmobGameBanner.destroy();
        }
        if (mMintegralGameBanner != null) {
            mMintegralGameBanner.destroy();
        }
    }

    /**
     * 为 WebView 启用 H5 应用缓存功能
     */
    private void enableHTML5AppCache(WebSettings webSettings) {
        // Null settings only log a warning; the page still loads without these options.
        if (webSettings == null) {
            AppLog.warn("WebSettings is null, can not enable HTML5 app cache.");
            return;
        }

        // 启用 HTML5 的 LocalStorage 功能
        webSettings.setDomStorageEnabled(true);
        // 允许 WebView 访问文件
        webSettings.setAllowFileAccess(true);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Returning true for every URL keeps all navigation in this WebView. Ordinary links are loaded
     * here. getau links are never loaded, even when the host check fails and they are ignored.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLog.debug(">>>>>>>>> mUrl:" + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            AppLog.debug(">>>>>>>>> scheme:" + scheme);
            if ("getau".equalsIgnoreCase(scheme)) {
                String pageUrl = view.getUrl();
                if (mHost != null && pageUrl != null
                        && TextUtils.equals(mHost, Uri.parse(pageUrl).getHost())) {
                    getAu(url);
                }
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    };

    /**
     * Url Scheme ： getau
     */
    private void getAu(String url) {
        // Parses the JSON carried in the link, passes the sorted map through ApiHelper.signParams,
        // and hands the result as a JSON string to the page's getauCallBack function. Any failure,
        // including the IllegalArgumentException from parseUrlParams, is logged and no callback is
        // made.
        try {
            TreeMap<String, String> params = parseUrlParams(url);
            params = ApiHelper.signParams(params);

            JSONObject jObj = new JSONObject(params);
            // 转义后放入 JS 单引号字符串
            String json = jObj.toString().replace("\\", "\\\\").replace("'", "\\'");
            mWebView.loadUrl("javascript:getauCallBack('" + json + "')");
        } catch (Exception e) {
            AppLog.error("getAu error", e);
        }
    }

    private TreeMap<String, String> parseUrlParams(String url) {
        TreeMap<String, String> params = new TreeMap<>();
        try {
            url = URLDecoder.decode(url, "UTF-8");
            int startIndex = url.indexOf("?");
            if (startIndex > 0) {
                String p = url.substring(startIndex + 1);
                if (!TextUtils.isEmpty(p)) {
                    JSONObject jObj = new JSONObject(p);
                    Iterator<String> i = jObj.keys();
                    while (i.hasNext()) {
                        String key = i.next();
                        params.put(key, jObj.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("parseUrlParams error", e);
            throw new IllegalArgumentException("parseUrlParams error", e);
        }

        return params;
    }

    /**
     * Posts accountId, gameId, startTime and whole elapsed seconds; integer division drops the
     * remainder, so 125,900 ms becomes 125. The reply goes to a plain ResultCallback.
     */
    private void recordPlayTime() {
        TreeMap<String, String> params = new TreeMap<>();
        AppConfig appCfg = AppConfig.getInstance();
        params.put("accountId", appCfg.getAccountId());
        String username = this.uid == null ? "" : this.uid;
        params.put("gameId", username);
        params.put("startTime", String.valueOf(mGameStartTime));
        long endTime = System.currentTimeMillis();
        long seconds = (endTime - mGameStartTime) / 1000;
        params.put("seconds", String.valueOf(seconds));

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getRecordPlayTimeUrl())
                .setParams(params);
        request.enqueue(new ResultCallback());
    }

    public void dialogClose() {
        // When web history exists it asks first: Quit finishes, and Back goes back one page and
        // stays. Without history it finishes at once.
        if (mWebView != null && mWebView.canGoBack()) {
            AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
            Dialog.setTitle(R.string.note);
            Dialog.setMessage(R.string.quit_the_game);
            Dialog.setPositiveButton(R.string.quit, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            Dialog.setNegativeButton(R.string.back, (dialog, which) -> {
                dialog.dismiss();
                mWebView.goBack();
            });
            Dialog.create().show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.debug("WebActivity, onKeyDown sIsGame： " + sIsGame);
        // Back is always consumed. In game mode with exit data from MainGameFragment, the exit
        // dialog is shown instead of navigating; otherwise the WebView goes back one page or the
        // activity finishes. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sIsGame && MainGameFragment.getWebExitData() != null) {
                GameExitDialogFragment.show(getSupportFragmentManager());
            } else {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // History takes priority for any menu item: it goes back a page and the event still falls
        // through to super. Only with no history does the home item hide the keyboard and finish.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (item.getItemId() == android.R.id.home) {
                AppUtils.hideKeyboard(this, mWebView);
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
