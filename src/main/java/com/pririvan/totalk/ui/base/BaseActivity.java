/*
 * Gives the app's activities shared behaviour: onPostCreate turns on the action bar's Up button
 * unless a subclass says no, and selecting it finishes the screen. showProgress and
 * dismissProgress manage a single LoadingDialog held in one field. The status bar and action bar
 * colour helpers only act on the window and the support action bar.
 */
package com.pririvan.totalk.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.graphics.drawable.ColorDrawable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.view.LoadingDialog;

/**
 * Base of the app's screens: the action bar's Up closes the screen, and one progress dialog at a
 * time, as BaseFragment shows it.
 */
public class BaseActivity extends AppCompatActivity {

    private LoadingDialog mProgress;

    /**
     * Screens that must not be left by Up return false.
     */
    public boolean isDisplayHomeAsUpEnabled() {
        // Read once, in onPostCreate, so overriding it changes the Up button for that screen.
        return true;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Runs after onCreate, when the subclass has set its content; screens without an action
        // bar are left alone.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button's id; other items go to the normal handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress() {
        showProgress(getString(R.string.requesting), false);
    }

    public void showCancelableProgress() {
        showProgress(getString(R.string.requesting), true);
    }

    public void showProgress(String msg, boolean cancelable) {
        // While a dialog is showing, further calls are ignored, so its first message and
        // cancelable setting stay.
        if (mProgress != null && mProgress.isShowing()) {
            return;
        }
        mProgress = new LoadingDialog(this);
        mProgress.setCancelable(cancelable);
        mProgress.setMessage(msg);
        // A failing show is only logged, so a screen being torn down does not crash here.
        try {
            mProgress.show();
        } catch (Exception e) {
            AppLogger.error("baseActivity showDialog dialog: " + e.getMessage());
        }
    }

    public void dismissProgress() {
        // The dialog object stays in the field after dismissal; the next showProgress builds a new
        // one.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLogger.error("baseActivity dismiss dialog: " + e.getMessage());
            }
        }
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * For a light status bar: its icons and text turn dark so that they stay readable.
     */
    public void setStatusBarColorWithDarkText(int color) {
        setStatusBarColor(color);
        // Below API 23 only the colour changes and the icons keep their default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            // The flag is OR-ed into the current ones so other system UI settings are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Paints the action bar in the given colour resource.
     */
    public void setToolbarCustomTheme(int colorRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // colorRes is a colour resource id, resolved to a colour value before painting.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
        }
    }
}
