/*
 * Shows the news list held by the shared VideoVM as swipeable pages, opening at the item whose
 * link came in the "url" extra. Each page change times the page just left. Pages viewed for over
 * four seconds are counted, and an interstitial ad is tried once enough pages and enough time have
 * passed since the screen opened or the last ad.
 */
package com.pririvan.totalk.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.vo.NewsVO;

import java.util.List;

public class NewsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Comes from the application-wide provider, so it holds the list the caller loaded before
     * starting this screen.
     */
    VideoVM videoVM;
    /**
     * Counts pages viewed longer than 4000 ms. It is reset only when an ad is actually shown.
     */
    private long watchCount;
    private long startTime;
    /**
     * Marks the start of the ad window: when the activity was created or when the last ad
     * succeeded.
     */
    private long showTime;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.white, null));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_news);
        ViewPager vp = findViewById(R.id.vp);

        videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);

        List<NewsVO> list = videoVM.getAllData();
        // Without a loaded list there is nothing to page through, so the screen closes at once.
        if (list == null) {
            finish();
            return;
        }
        String url = getIntent().getStringExtra("url");

        showTime = System.currentTimeMillis();
        startTime =  System.currentTimeMillis();

        NewsViewpagerAdapter adapter = new NewsViewpagerAdapter(list);
        vp.setAdapter(adapter);

        // If no item's link matches the extra, the pager stays on the first page.
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getOriginalLink(), url)) {
                vp.setCurrentItem(i);
                break;
            }
        }

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                long duration = 0;
                if (startTime > 0) {
                    duration = System.currentTimeMillis() - startTime;
                    if (duration > 4000) {
                        watchCount++;
                    }
                    AppLog.info("duration: " + duration);
                }
                long allShowTime = System.currentTimeMillis() - showTime;

                int randomNumber = AppUtils.randomInt(0, 100);
                AppLog.info("randomNumber: " + randomNumber + " allShowTime:" + allShowTime + " watchCount:" + watchCount);
                // For example, after 35 s with five pages each viewed over 4 s, watchCount is 5
                // and an ad is tried if the draw is at most 50. If showAd fails, neither counter
                // is reset, so the next swipe can try again.
                if (allShowTime >= 30 * 1000 && watchCount > 4 && randomNumber <= 50) {
                    boolean success = TkInterstitialAd.getInstance().showAd(NewsActivity.this);
                    AppLog.info("TkInterstitialAd success: " + success);
                    if (success) {
                        watchCount = 0;
                        showTime = System.currentTimeMillis();
                    }
                }

                // This restarts after the ad check, so the next duration covers only the newly
                // selected page.
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
