/*
 * Shows the app's about screen, with a version label and rows that open an email app, the store
 * listing, a website or a hidden debug screen. onCreate binds the layout and registers this
 * activity as the click listener for each row. onClick then sends each tap to one helper by view
 * id. Each outside intent is checked with resolveActivity before it starts, so a device with no
 * matching app gets a log entry instead of a crash. The version label keeps a short history of tap
 * times in clickTimes to detect a rapid burst of taps.
 */
package com.pririvan.totalk.ui.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.Logger;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    /**
     * Holds the uptime of the last six version-label taps, oldest first, as a sliding window.
     */
    private long[] clickTimes = new long[6];

    /**
     * Opens DebugActivity once six taps land within one second: taps at 100, 250, 400, 550, 700
     * and 900 ms leave clickTimes[0] at 100, which is at least 900 - 1000, so it fires.
     */
    private void onVersionClick(View view) {
        // Shifts every entry one slot left and drops the oldest, freeing the last slot for this
        // tap.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        //实现左移，然后最后一个位置更新距开机的毫秒数
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        if (clickTimes[0] >= (SystemClock.uptimeMillis() - 1000)) {
            // Disables the label so further quick taps cannot start a second debug screen.
            view.setEnabled(false);
            startActivity(new Intent(this, DebugActivity.class));
        }
    }

    private void sendEmail(String mailTo) {
        try {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps, with the address
            // as recipient.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            Uri mailUri = Uri.parse("mailto:" + mailTo);
            emailIntent.setData(mailUri);
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            } else {
                Logger.warn("NO activity handle gotoEmail");
            }
        } catch (Exception e) {
            Logger.error("gotoEmail error", e);
        }
    }

    /**
     * Update checks go to the store listing, the same as the rating row.
     */
    private void checkUpdate() {
        openMarket();
    }

    /**
     * Tries the store app's market URI first and, if nothing handles it, the web listing URL, so a
     * browser can stand in.
     */
    private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The NEW_TASK flag opens the store or browser in its own task rather than on this
        // activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri googlePlay = Uri.parse("market://details?id=" + getPackageName());
        intent.setData(googlePlay);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            googlePlay = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            intent.setData(googlePlay);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Logger.error("Not find google market or browser.");
            }
        }
    }

    private void openWebsite() {
        try {
            Uri uri = Uri.parse("https://www.website.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Logger.warn("NO activity handle gotoWebsite");
            }
        } catch (Exception e) {
            Logger.error("gotoWebsite error", e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_version:
                onVersionClick(view);
                break;
            case R.id.hv_five_star:
                openMarket();
                break;
            case R.id.hv_check_update:
                checkUpdate();
                break;
            case R.id.hv_support_email:
                sendEmail(getString(R.string.support_email_detail));
                break;
            case R.id.hv_business_email:
                sendEmail(getString(R.string.business_email_detail));
                break;
            case R.id.hv_website:
                openWebsite();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_about_us);
        TextView text_version = findViewById(R.id.text_version);
        // Puts the version name into the version_text string format.
        String versionText = getString(R.string.version_text, AppUtils.getVersionName(this));
        text_version.setText(versionText);
        text_version.setOnClickListener(this);
        findViewById(R.id.hv_five_star).setOnClickListener(this);
        findViewById(R.id.hv_support_email).setOnClickListener(this);
        findViewById(R.id.hv_business_email).setOnClickListener(this);
        findViewById(R.id.hv_website).setOnClickListener(this);
        findViewById(R.id.hv_check_update).setOnClickListener(this);
    }

}
