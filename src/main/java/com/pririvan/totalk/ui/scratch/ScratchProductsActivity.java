/*
 * Hosts a two-page pager with tabs for the luck area and count reward fragments, under a toolbar
 * with an up button. Results from launched activities are forwarded to the count reward fragment.
 * Their isScratched extra decides whether a non-VIP user sees an interstitial when this screen is
 * destroyed. Selecting the second page expands the app bar and starts that fragment's animation,
 * and the toCountReward extra opens the screen on that page.
 */
package com.pririvan.totalk.ui.scratch;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class ScratchProductsActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener {

    private LuckAreaFragment mLuckAreaFragment;
    private CountRewardFragment mCountRewardFragment;
    private AppBarLayout mAppBarLayout;

    /**
     * Holds the last result's isScratched extra. It is false until a result arrives, and a result
     * lacking the extra sets it true.
     */
    private boolean sIsScratched = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is used only when data is non-null and the fragment exists. The request and
        // result codes are passed through unchanged.
        if (null != data && null != mCountRewardFragment) {
            sIsScratched = data.getBooleanExtra("isScratched", true);
            mCountRewardFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.scratch_card);
        }

        mAppBarLayout = findViewById(R.id.appbar_layout);

        ViewPager viewPager = findViewById(R.id.container);

        viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = findViewById(R.id.tabs);

        int[] titleArrays = new int[]{R.string.luck_area, R.string.number_of_awards};
        for (int i = 0; i < titleArrays.length; i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.setupWithViewPager(viewPager, false);

        // Each fragment is taken from the fragment manager when it was restored, or else made
        // here, and getItem returns these same objects.
        Fragment restoredCount = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        // The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> naming, so
        // position 1 is the count reward page and position 0 the luck area.
        mCountRewardFragment = restoredCount instanceof CountRewardFragment ? (CountRewardFragment) restoredCount : new CountRewardFragment();

        Fragment restoredLuck = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        mLuckAreaFragment = restoredLuck instanceof LuckAreaFragment ? (LuckAreaFragment) restoredLuck : new LuckAreaFragment();

        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the visibility-hint callbacks on the fragments
        // instead of limiting the resumed state to the current page.
        viewPager.setAdapter(new ScratchPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT));
        // Titles are set after the adapter so they land on the tabs the tab layout builds from it.
        // getTabAt is treated as non-null for both indexes.
        for (int i = 0; i < titleArrays.length; i++) {
            //noinspection ConstantConditions
            tabLayout.getTabAt(i).setText(titleArrays[i]);
        }
        boolean isLuckQuery = getIntent().getBooleanExtra("toCountReward", false);
        if (isLuckQuery) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // VIP users get no interstitial, and neither does a screen whose last returned result was
        // scratched. The ad goes to whatever activity the lifecycle manager reports on top.
        if (!AppConfig.getInstance().isVip() && !sIsScratched) {
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().getTopActivity());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (null != mAppBarLayout) {
            mAppBarLayout.setExpanded(true);
        }

        // Only page 1 has an animation to start.
        if (position == 1) {
            if (null != mCountRewardFragment) {
                mCountRewardFragment.startAnimation();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class ScratchPagerAdapter extends FragmentPagerAdapter {
        ScratchPagerAdapter(FragmentManager fixedFm, @SuppressWarnings("SameParameterValue") int behavior) {
            super(fixedFm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            AppLogger.debug("----->>> FragmentPagerAdapter getItem, position:" + position);
            // Positions must stay in step with getCount and the title array: 0 is the luck area, 1
            // the count reward page, and anything else throws.
            switch (position) {
                case 0:
                    return mLuckAreaFragment;
                case 1:
                    return mCountRewardFragment;
                default:
                    throw new IllegalStateException("No fragment at position:" + position);
            }
        }

        @Override
        public int getCount() {
            // Must equal the title array length, since the title loop calls getTabAt for each
            // title index.
            return 2;
        }
    }
}
