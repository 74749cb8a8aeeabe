/*
 * Hosts the news and video pages in a ViewPager, whose TabLayout is placed in MainActivity's title
 * bar. onCreateView creates both pages and the pager. onActivityCreated then inflates the title
 * tab view once, installs it in the activity, binds it to the pager and applies the custom labels.
 * The selected tab's label uses the accent color and the other uses black, and onPageSelected
 * recolors them on every page change.
 */
package com.pririvan.totalk.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppLogger;
import com.google.android.material.tabs.TabLayout;

public class MainShortsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private TabLayout mTabLayout ;
    private ViewPager mViewPager ;
    private View mTitleCenterView ;

    /**
     * These are the instances created in onCreateView, which getItem hands to the pager.
     */
    private MainNewsFragment mMainNewsFragment ;
    private MainVideoFragment mMainVideoFragment ;

    /**
     * Position 0 starts highlighted because the pager opens on the news page.
     */
    private void setTabIcon(int position, TabLayout.Tab tab, int textId) {
        View view = View.inflate(mContext, R.layout.tab_dotbadge_view, null) ;
        TextView tv = view.findViewById(R.id.tv) ;
        tv.setText(textId);
        if (position == 0) {
            tv.setTextColor(getResources().getColor(R.color.color_19b4f5)) ;
        } else {
            tv.setTextColor(getResources().getColor(R.color.black)) ;
        }
        tab.setCustomView(view);
    }

    /**
     * This requires the host to be MainActivity. It returns early until onActivityCreated has
     * inflated the title view. Both end images are set to -1.
     */
    public void addTitleCenterView() {
        if (mContext == null || mTitleCenterView == null) {
            return ;
        }
        ((MainActivity)mContext).addTitleCenterLayout(mTitleCenterView);
        ((MainActivity)mContext).setTitleEndImg(-1) ;
        ((MainActivity)mContext).setTitleEndImg2(-1) ;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pt_main, container, false) ;
        mViewPager = root.findViewById(R.id.view_pager);

        mMainNewsFragment = new MainNewsFragment() ;
        mMainVideoFragment = new MainVideoFragment() ;

        // Only the current page is resumed. An offscreen limit of 2 keeps both pages in memory.
        ShortsPagerAdapter appPagerAdapter = new ShortsPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(appPagerAdapter);
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(this);
        return root ;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug("MainShortsFragment onActivityCreated");
        setHasOptionsMenu(true);
        // The title view is kept across view recreation, and only the pager binding is redone.
        if (mTitleCenterView == null) {
            mTitleCenterView = View.inflate(mContext, R.layout.main_title_tab_layout, null);
            mTabLayout = mTitleCenterView.findViewById(R.id.tabs);
        }
        addTitleCenterView() ;

        // setupWithViewPager recreates the tabs, so the news and shorts labels are set afterwards.
        // The count check skips any tab that is missing.
        mTabLayout.setupWithViewPager(mViewPager);
        // custom tab views
        int[] textIds = new int[] {R.string.news, R.string.shorts} ;
        for(int i = 0; i < 2; i ++) {
            if (mTabLayout.getTabCount() > i) {
                setTabIcon(i, mTabLayout.getTabAt(i), textIds[i]);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // Clearing the menu leaves the title bar with no options for this page.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so that the old pager stops calling back into this fragment.
        if(mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPageSelected(int position) {
        AppLogger.debug("MainPtFragment onPageSelected: " + position);
        // A missing tab or custom view ends the loop and leaves the later tabs unchanged.
        for(int i = 0; i < 2; i ++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i) ;
            if (tab == null) {
                return ;
            }
            View tabView = tab.getCustomView();
            if (tabView == null) {
                return ;
            }
            TextView tv = tabView.findViewById(R.id.tv);
            if (tv != null) {
                if (position == i) {
                    tv.setTextColor(getResources().getColor(R.color.color_19b4f5));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class ShortsPagerAdapter extends FragmentPagerAdapter {

        ShortsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            AppLogger.debug("PagerAdapter: " + position);
            // Position 1 is the video page, and any other position gives the news page.
            if (position == 1) {
                return mMainVideoFragment ;
            }
            return mMainNewsFragment ;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
