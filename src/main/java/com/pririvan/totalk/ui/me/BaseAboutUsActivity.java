/*
 * Shows the app version and offers contact and legal links: the support and business rows open a
 * mail composer, the terms and privacy rows open a browser. Clicks are dispatched by view id in
 * onClick. Six taps on the version text within one second open DebugActivity, tracked by the mHits
 * ring of tap times.
 */
package com.pririvan.totalk.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.safedk.android.utils.Logger;

public class BaseAboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 当数组中的首个元素距当前时间不超过1000毫秒时，表示已连续点击了数组长度次
     */
    private long[] mHits = new long[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        final TextView version = findViewById(R.id.text_version);
        version.setText(getString(R.string.version_text, AppUtils.getVersionName(this)));
        version.setOnClickListener(this);

        findViewById(R.id.hv_five_star).setOnClickListener(this);
        findViewById(R.id.hv_support_email).setOnClickListener(this);
        findViewById(R.id.hv_business_email).setOnClickListener(this);
        findViewById(R.id.hv_website).setOnClickListener(this);
        findViewById(R.id.hv_check_update).setOnClickListener(this);
        findViewById(R.id.hv_terms_of_service).setOnClickListener(this);
        findViewById(R.id.hv_privacy_policy).setOnClickListener(this);
    }

    private void clickLogo(View v) {
        // Shifts the tap times left one slot and appends now, so the array always holds the last
        // six taps. E.g. taps at 0, 150, 300, 450, 600 and 800 ms leave mHits[0] = 0, and 0 >= 800
        // - 1000, so the debug screen opens.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 1000)) {
            // The version text is disabled so further fast taps do not open the debug screen
            // again.
            v.setEnabled(false);
            safedkStartActivity(this, new Intent(this, DebugActivity.class));
        }
    }

    private void gotoEmail(String address) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + address));
            // Starts the mail app only if some activity can handle the mailto intent; otherwise it
            // just logs a warning.
            if (intent.resolveActivity(getPackageManager()) != null) {
                safedkStartActivity(this, intent);
            } else {
                AppLogger.warn("NO activity handle gotoEmail");
            }
        } catch (Exception e) {
            AppLogger.error("gotoEmail error", e);
        }
    }

    /**
     * Unlike gotoEmail there is no resolve check; a failure to parse or start is caught and
     * logged.
     */
    public void gotoWeb(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            safedkStartActivity(this, intent);
        } catch (Exception e) {
            AppLogger.error("gotoWebsite error", e);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.text_version:
                clickLogo(v);
                break;
            case R.id.hv_support_email:
                gotoEmail(getString(R.string.support_email_detail));
                break;
            case R.id.hv_business_email:
                gotoEmail(getString(R.string.business_email_detail));
                break;
            case R.id.hv_terms_of_service:
                gotoWeb("https://vendor.example/term-service.html");
                break;
            case R.id.hv_privacy_policy:
                gotoWeb("https://vendor.example/policy.html");
                break;
        }
    }

    /**
     * Writes a debug log line, then starts the activity; a null intent is ignored.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
