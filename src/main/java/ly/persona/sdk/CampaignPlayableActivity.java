/*
 * Runs a campaign ad in a WebView and keeps its close button hidden behind a countdown. setupViews
 * sizes the controls from the display, builds the close button, countdown text and circular
 * progress in one top-right container, applies the requested orientation, reports the ad as shown
 * and starts the countdown. The shared countdownListener updates the text and progress on each
 * tick and reveals the close button when it finishes. Pause and resume are forwarded to it, and
 * reportFinished or releasing the WebView ends it early. Each countdown method returns at once for
 * playable campaigns.
 */
package ly.persona.sdk;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.util.concurrent.TimeUnit;

import ly.persona.sdk.model.SdkException;
import ly.persona.sdk.player.CircularProgress;

/**
 * Shows a playable campaign ad with a close button that appears after a countdown.
 */
public class CampaignPlayableActivity extends BaseAdActivity {

    @VisibleForTesting
    protected ImageView closeButton;
    /**
     * Countdown length used when the campaign is rewarded; shortCountdownSeconds is used
     * otherwise.
     */
    protected final int longCountdownSeconds = 30;
    protected final int shortCountdownSeconds = 5;
    protected TextView countdownText;
    protected CircularProgress progressView;
    protected final int initialValue = 0, unsetValue = -1;
    /**
     * Display density, doubled on large screens by updateSizes; it scales the progress size and
     * stroke thickness.
     */
    protected float density;
    protected int progressWidth, progressHeight;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onCloseClicked();
        }
    };
    /**
     * Single timer shared by every countdown method, so cancel, pause and resume all act on the
     * same running countdown.
     */
    private CountDownTimer countdownListener = new CountDownTimer() {
        @Override
        public void onFinish() {
            progressView.setVisibility(View.GONE);
            setCloseButtonVisible(true);
            countdownText.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long milliSecondsUntilDone) {
            // Integer division truncates, so 4999 ms left shows 4. The progress counts down from
            // the max set in showCountdown toward zero.
            int secondsUntilDone = (int) (milliSecondsUntilDone / 1000);
            countdownText.setText(String.valueOf(secondsUntilDone));
            progressView.setProgress(secondsUntilDone);
        }
    };

    /**
     * Cancels the countdown and finishes it at once, showing the close button.
     */
    private void startCountdown() {
        // Playable campaigns never run the countdown, so there is nothing to cancel or finish.
        if (getCampaign().isPlayable()) {
            return;
        }

        // When called on the UI thread, as from setupViews or showCountdown, runOnUiThread runs
        // the body immediately, so the cancel and forced finish happen before anything that
        // follows. From a JavaScript bridge thread the body is posted instead.
        runOnUiThread(new Runnable() {
            public void run() {
                countdownListener.cancel();
                countdownListener.onFinish();
            }
        });
    }

    /**
     * Whether the campaign has a url to redirect to on click.
     */
    private boolean hasRedirectUrl() {
        // The video url doubles as the redirect target. When it is non-empty, clicks go to it
        // through reportClick, and market links from the page are not opened.
        return !TextUtils.isEmpty(getCampaign().getVideoUrl());
    }

    @Override
    protected void setupViews(RelativeLayout rootView, Bundle savedInstanceState) {
        super.setupViews(rootView, savedInstanceState);

        // Must run before addCloseButton, because the progress size and thickness are read from
        // the values computed here.
        updateSizes();
        addCloseButton(rootView);
        // The close button is created visible and hidden here; showCountdown or onFinish decides
        // when it appears.
        setCloseButtonVisible(false);
        applyOrientation();

        // Hide close as default initial mode and supports opening close after delay seconds.
        prepareAndStart();

        getCampaign().logTestInfo("Campaign activity is loaded");
    }

    @Override
    protected void validateAdData() {
        // When the ad is not ready, error code 1 goes to the callback if one is set, and the
        // activity finishes instead of showing.
        if (!getCampaign().isAdReady()) {
            if (getCallback() != null) {
                getCallback().onError(SdkException.create(1, "Use load() first before show()"));
            }
            SdkLogger.error("Use load() first before show()");
            finish();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.debug("RedirectUrl: " + url);

                // Market links are always consumed (true is returned) so the WebView never loads
                // them. They are opened externally only when the campaign has no redirect url and
                // the activity is not finishing.
                if (DeviceUtils.isMarketUrl(url)) {
                    if (hasRedirectUrl()) {
                        SdkLogger.debug("Redirecting finished");
                    } else {
                        if (ActivityUtils.isActivityFinished(CampaignPlayableActivity.this)) {
                            SdkLogger.debug("Activity is Finishing, Redirecting finished");
                        } else {
                            openLinkUrl(url);
                        }
                    }
                    return true;
                }

                // Non-market urls fall through to the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk", webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", webView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                WebResourceResponse superResponse = super.shouldInterceptRequest(webView, request);
                // The response from super is handed to CreativeInfoManager, and whatever it
                // returns is what the WebView receives.
                return CreativeInfoManager.onWebViewResponseWithHeaders("ly.persona.sdk", webView, request, superResponse);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                WebResourceResponse superResponse = super.shouldInterceptRequest(webView, url);
                return CreativeInfoManager.onWebViewResponse("ly.persona.sdk", url, superResponse);
            }
        };
    }

    @NonNull
    @Override
    protected AdPresenter getAd() {
        return getCampaign();
    }

    @Override
    protected void releaseWebView() {
        // Views are cleared before the WebView is released, then the countdown is forced to finish
        // so the close state is reached.
        rootLayout.removeAllViews();
        super.releaseWebView();
        startCountdown();
    }

    @Override
    protected void onCloseRequested() {
        // Back current activity.
        finish();
    }

    /**
     * Applies the correct orientation based on extra in intent
     */
    protected void applyOrientation() {
        // Reads "ort". A missing value leaves the orientation untouched, and an unrecognised value
        // falls back to the "currentOrt" int extra, or the sensor orientation if that is absent.
        String orientation = getIntent().getStringExtra("ort");

        if (orientation != null) {
            switch (orientation) {
                case "all":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case "portrait":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(getIntent().getIntExtra("currentOrt", ActivityInfo.SCREEN_ORIENTATION_SENSOR));
                    break;
            }
        }
    }

    /**
     * Shows or hides the close button.
     */
    @VisibleForTesting
    protected void setCloseButtonVisible(boolean isVisible) {
        // Disabling as well as hiding stops a hidden button from receiving clicks.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        closeButton.setVisibility(visibility);
        closeButton.setEnabled(isVisible);
    }

    /**
     * Loads in an image and sets the onClickListener, then adds to RelativeLayout
     */
    protected void addCloseButton(RelativeLayout rootView) {
        RelativeLayout CloseLayout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Margins are raw pixels, not density-scaled.
        parentParams.setMargins(0, 15, 15, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The same centred params are shared by the close button and countdown text, so both sit
        // at the centre of CloseLayout, stacked on top of each other.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // close button
        closeButton = new ImageView(getApplicationContext());
        closeButton.setImageResource(R.drawable.close);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setOnClickListener(closeClickListener);
        closeButton.setVisibility(View.VISIBLE);
        CloseLayout.addView(closeButton, params);

        // countdown text
        countdownText = new TextView(getApplicationContext());
        countdownText.setBackgroundColor(0);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setShadowLayer(1.5f, -1, 1, Color.LTGRAY);
        // Starts with the short countdown value. showCountdown's first tick replaces it.
        countdownText.setText(String.valueOf(shortCountdownSeconds));
        countdownText.setVisibility(View.GONE);
        CloseLayout.addView(countdownText, params);

        // countdown progress
        progressView = new CircularProgress(getApplicationContext());
        RelativeLayout.LayoutParams pparams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
        pparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added last, so the progress ring draws above the button and text in the same container.
        CloseLayout.addView(progressView, pparams);

        progressView.setIndeterminate(false);
        progressView.setColor(Color.WHITE);
        // For example, density 0.5 gives (int)0.85 = 0, which is clamped to 1 px so the ring stays
        // visible.
        int thickness = (int) (1.7 * density);
        if (thickness < 1) thickness = 1;
        progressView.setThickness(thickness);

        rootView.addView(CloseLayout, parentParams);
    }

    protected void updateSizes() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Pixels per inch approximated from the density bucket (160 dpi baseline). For example,
        // 1080x1920 at density 2 gives 320 dpi, 3.375 by 6 inches, and a diagonal of about 6.88.
        // That is over 6, so density becomes 4 and the progress is 108 px square.
        double dpi = 160 * dm.density;
        double diagonalInInches = Math.sqrt(Math.pow(dm.widthPixels / dpi, 2) +
                Math.pow(dm.heightPixels / dpi, 2));
        density = getResources().getDisplayMetrics().density;
        if (diagonalInInches > 6.0) {
            density *= 2;
        }
        progressWidth = progressHeight = (int) (27 * density);
    }

    /**
     * Gets the current CampaignAd object
     */
    @NonNull
    protected CampaignAd getCampaign() {
        // Looked up once by the id in the "CampaignAd" intent extra and cached in ad, so later
        // calls reuse it.
        if (ad == null) {
            ad = CampaignAd.getInstance(getIntent().getStringExtra("CampaignAd"));
        }
        return (CampaignAd) ad;
    }

    protected void onCloseClicked() {
        closeAd();
    }

    /**
     * Reports the ad as shown and starts the close countdown.
     */
    protected void prepareAndStart() {
        // The shown postback is sent before the countdown, so it fires even for playable
        // campaigns, where showCountdown returns at once.
        getCampaign().onAdShown(getCampaign().getOfferId());

        // Start the close countdown.
        showCountdown();
    }

    protected void pauseCountdown() {
        if (getCampaign().isPlayable()) {
            return;
        }
        // Only pauses the timer; resumeCountdown later continues it from the remaining time.
        countdownListener.pause();
    }

    /**
     * Resumes the countdown if it was paused.
     */
    protected void resumeCountdown() {
        if (getCampaign().isPlayable()) {
            return;
        }

        // The check keeps a resume from acting on a timer that was never paused, such as on the
        // first onResume.
        if (countdownListener.isPaused()) {
            countdownListener.resume();
        }
    }

    /**
     * Hides the close button and runs the countdown until it shows again.
     */
    protected void showCountdown() {
        if (getCampaign().isPlayable()) {
            return;
        }
        // Clears any earlier run first. Because it runs synchronously on the UI thread, its
        // onFinish briefly shows the close button, which the next lines hide again.
        startCountdown();

        closeButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);

        // Initialize max progress.
        int countdownTime = longCountdownSeconds;
        // Rewarded campaigns wait 30 s and others 5 s. For example, a non-rewarded ad sets max
        // progress 5 and a timer of 5000 ms.
        if (!getCampaign().isRewarded()) {
            countdownTime = shortCountdownSeconds;
        }
        progressView.setMaxProgress(countdownTime);
        // The progress starts full and is lowered each tick by onTick.
        progressView.setProgress(progressView.getMaxProgress());

        long millisUntilDone = TimeUnit.SECONDS.toMillis(countdownTime);
        countdownListener.setMillisInFuture(millisUntilDone);
        countdownListener.start();
    }

    //----------------------------------------------------------------------------------------------
    // Webview interface.
    //----------------------------------------------------------------------------------------------

    @Override
    @Deprecated
    @JavascriptInterface
    public void click() {
        super.click();
    }

    /**
     * Closes the ad.
     */
    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void doAction(String url, String params) {
        super.doAction(url, params);
    }

    //----------------------------------------------------------------------------------------------
    // Override lifecycle.
    //----------------------------------------------------------------------------------------------

    /**
     * Override onBackPressed to disable closing ad without closeButton.
     */
    @Override
    public void onBackPressed() {
        // Non-rewarded ads always close on back. Rewarded ads close only once the close button is
        // visible, so back is ignored during their countdown. super is not called, so the default
        // back behaviour never runs.
        if (!getCampaign().isRewarded() || closeButton.getVisibility() == View.VISIBLE && getCampaign().isRewarded()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CampaignAd campaignAd = getCampaign();
        // getCampaign is declared non-null, yet the ad data is cleared only after this check.
        if (campaignAd != null) {
            campaignAd.clearAdData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCountdown();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    /**
     * Sends a postback when the ad is clicked
     */
    @Override
    @JavascriptInterface
    public void reportClick() {
        // The click postback is sent first, then the playable url is reloaded in the WebView.
        getCampaign().onClick(getCampaign().getOfferId());
        loadUrl(getCampaign().getPlayableUrl());

        boolean isRedirecting = hasRedirectUrl();
        if (isRedirecting) {
            // When a redirect url exists, it is opened in the store after the click is reported.
            openPlayStoreApp(getCampaign().getVideoUrl());
        }
    }

    /**
     * Sends a postback when the ad is finished
     */
    @Override
    @JavascriptInterface
    public void reportFinished() {
        // Finished campaign.
        getCampaign().onAdFinished(getCampaign().getOfferId());

        // Completion ends the countdown at once, revealing the close button even for rewarded ads
        // mid-countdown.
        startCountdown();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    /**
     * Reports the touch to the SafeDK touch detector before dispatching it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is reported to the SafeDK detector under the SDK package name before normal
        // dispatch; the return value is unchanged.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", event);
        return super.dispatchTouchEvent(event);
    }
}
