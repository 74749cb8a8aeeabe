/*
 * Shows an app wall screen whose action bar title and content come from the launching intent. The
 * scroll flag decides the content: when set, the placement named by the source tag fills both the
 * scroll row and the vertical list; otherwise only the vertical list is filled, with a null
 * placement.
 */
package com.pririvan.totalk.ui.ad;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

public class AppWallActivity extends BaseActivity {

    /**
     * Extra keys read in onCreate; callers put them on the intent that starts this activity.
     */
    public static final String APP_WALL_SOURCE_TAG = "source_tag";
    public static final String APP_WALL_IS_SHOW_SCROLL_TAG = "is_show_scroll";
    public static final String APP_WALL_SOURCE_title = "title_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_wall_layout);

        LinearLayout scrollLayout = findViewById(R.id.scroll_layout);
        LinearLayout layout = findViewById(R.id.vertical_layout);

        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A missing title extra gives a null title here.
            actionBar.setTitle(intent.getStringExtra(APP_WALL_SOURCE_title));
        }

        // The flag defaults to false, so an intent without it takes the else branch and the scroll
        // layout stays empty.
        if (intent.getBooleanExtra(APP_WALL_IS_SHOW_SCROLL_TAG, false)) {
            AppWallNativeAd.getInstance().installAdapterByPlacement(this, intent.getStringExtra(APP_WALL_SOURCE_TAG), false, scrollLayout);
            AppWallNativeAd.getInstance().installNativeAd(this, intent.getStringExtra(APP_WALL_SOURCE_TAG), layout);
        } else {
            AppWallNativeAd.getInstance().installNativeAd(this, null, layout);
        }
    }

}
