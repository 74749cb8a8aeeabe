/*
 * Hosts the main screen: a pager of call log, contacts and, when a device lookup succeeds,
 * conversations, with a banner slot above it. On resume, when MainActivity.mLastFgIndex is 1, the
 * page count comes from two cached AppConfig flags or, if either is empty, from a device request
 * whose result is cached and then applied. setViewPager builds the adapter and binds the tab
 * strip, which lives in the activity's title bar. Page selection recolors the tab labels, notifies
 * registered listeners and swaps the title's end icon and its click action. The banner slot shows
 * a random default image until an ad loads, and tapping that image opens one of four reward
 * destinations chosen at random.
 */
package com.pririvan.totalk.ui.main;

import AdListenerHolder.AdCallback;
import AdListenerHolder.BannerAdCallback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.tkmob.BannerAd;
import com.pririvan.tkmob.adsource.bitlabs.BitlabsManager;
import com.pririvan.tkmob.adsource.pollfish.PollfishOfferWall;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.business.MessageNotifier;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BackHandledFragment;
import com.pririvan.totalk.ui.dial.CallLogFragment;
import com.pririvan.totalk.ui.dial.ContactsFragment;
import com.pririvan.totalk.ui.message.ConversationsFragment;
import com.pririvan.totalk.ui.other.QueryRateActivity;
import com.pririvan.totalk.ui.scratch.ScratchProductsActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.VoParser;
import com.google.android.material.tabs.TabLayout;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Acts as its own pager listener and click listener: onCreateView registers it on the pager and
 * the default banner image, and onDestroyView removes it from the pager.
 */
public class MainFragment extends BackHandledFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Page positions shared by the adapter, the title icon switch and onResume; conversations is
     * position 2, so it exists only when the pager holds three pages.
     */
    private static final int TAB_INDEX_CALL_LOG = 0;
    private static final int TAB_INDEX_CONTACTS = 1;
    private static final int TAB_INDEX_CONVERSATIONS = 2;

    /**
     * Extra listeners, told of each selection after the tab labels are recolored, in the order
     * they were added.
     */
    private final ArrayList<ViewPager.OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private LinearLayout mBannerAdFV;
    private ImageView mBannerDefaultImg;

    /**
     * Page count of the current adapter; 0 means none, so the first setViewPager call with 2 or 3
     * always builds one.
     */
    private int mViewPagerCount = 0;
    /**
     * Title bar view holding the tab strip; it is inflated once and kept when the fragment's view
     * is recreated.
     */
    private View mTitleCenterView;
    /**
     * Set only by the adapter's getItem, so both stay null until those pages are created.
     */
    private ConversationsFragment mConversationsFragment;
    private ContactsFragment mContactsFragment;

    // 设备信息获取失败默认显示短信
    private void fetchDevice() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        // Posts the account id to the device endpoint; the progress dialog is shown on start and
        // dismissed in onRequestEnd, whatever the outcome.
        PostRequest postRequest = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getGoipDeviceV2Url());
        postRequest.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String response) {
                // A parsable device record means three pages; the raw response becomes the carrier
                // flag and Y or N the device flag, so later resumes skip this request while both
                // flags are non-empty.
                boolean present = VoParser.parseDeviceGetVO(response) != null;

                AppConfig.getInstance().setHasVoipCarrier(response);
                AppConfig.getInstance().setHasVoipDevice(present ? "Y" : "N");

                setViewPager(present ? 3 : 2);
            }

            @Override
            public void onFailure(ApiResultException e) {
                // Nothing is cached on failure, so if the flags are still empty the next onResume
                // asks again.
                setViewPager(2);
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Gives a tab a custom label view; position 0 starts highlighted, matching the first page a
     * new adapter shows, and onPageSelected recolors the labels afterwards. setMsgTabIcon later
     * looks for the unread dot inside this view.
     */
    private void setTabIcon(int pos, TabLayout.Tab tab, int strId) {
        View view = View.inflate(mContext, R.layout.tab_dotbadge_view, null);

        final TextView tv = view.findViewById(R.id.tv);
        tv.setText(strId);
        if (pos == 0) {
            tv.setTextColor(getResources().getColor(R.color.color_19b4f5));
        } else {
            tv.setTextColor(getResources().getColor(R.color.black));
        }

        tab.setCustomView(view);
    }

    /**
     * Sets the title's end icon for the page and binds its click to that page: the rate query
     * screen, the contacts search, or a confirm dialog that deletes all messages. For any other
     * index img stays null and no listener is bound.
     */
    private void setTitleImg(final int index) {
        ((MainActivity) mContext).setTitleEndImg2(-1);
        ImageView img = null;
        switch (index) {
            case TAB_INDEX_CALL_LOG:
                img = ((MainActivity) mContext).setTitleEndImg(R.drawable.vector_rate);
                break;
            case TAB_INDEX_CONTACTS:
                img = ((MainActivity) mContext).setTitleEndImg(R.drawable.vector_search);
                break;
            case TAB_INDEX_CONVERSATIONS:
                img = ((MainActivity) mContext).setTitleEndImg(R.drawable.vector_delete);
                // The conversations page may not exist yet, because the adapter creates pages only
                // when needed; it gets the icon so it can update it itself.
                if (mConversationsFragment != null) {
                    mConversationsFragment.setTitleImg(img);
                }
                break;
        }

        if (img == null) {
            return;
        }
        // The click uses the captured index rather than the pager, so it follows the page the icon
        // was set for.
        img.setOnClickListener(v -> {
            switch (index) {
                case TAB_INDEX_CALL_LOG:
                    startFragmentActivity(MainFragment.this,
                            new Intent(mContext, QueryRateActivity.class));
                    break;
                case TAB_INDEX_CONTACTS:
                    // These fields are set only when the adapter creates the page, so a click
                    // before that does nothing.
                    if (mContactsFragment == null) {
                        return;
                    }
                    mContactsFragment.setSearchView();
                    break;
                case TAB_INDEX_CONVERSATIONS:
                    if (mConversationsFragment == null) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.dialog_msg_delete);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> mConversationsFragment.deleteAllSms());
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                    break;
            }
        });
    }

    /**
     * Returns early when there is no view or the count is unchanged. For example, with a cached Y
     * every resume calls this with 3, but only the first call builds an adapter. A change, such as
     * 2 after a failed lookup followed by 3 on a later resume, replaces the adapter.
     */
    private void setViewPager(int count) {
        if (mViewPager == null) {
            return;
        }

        if (count == mViewPagerCount) {
            return;
        }
        mViewPagerCount = count;

        // The child fragment manager ties the pages to this fragment;
        // BEHAVIOR_SET_USER_VISIBLE_HINT makes pages receive setUserVisibleHint calls.
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, count);
        mViewPager.setAdapter(adapter);

        // The title view is inflated only once and later calls reuse it. It is bound to the
        // current pager on every call.
        if (mTitleCenterView == null) {
            mTitleCenterView = View.inflate(mContext, R.layout.main_title_tab_layout, null);
            mTabLayout = mTitleCenterView.findViewById(R.id.tabs);
        }
        mTabLayout.setupWithViewPager(mViewPager);
        addTitleCenterView();

        // Only the first count labels are used, so with two pages the message label is left out.
        int[] tabResIds = new int[]{R.string.call_log, R.string.contacts, R.string.msg};
        for (int i = 0; i < count; i++) {
            setTabIcon(i, mTabLayout.getTabAt(i), tabResIds[i]);
        }
        // Must run after the custom views exist, since it looks for the dot inside them; with two
        // pages tab 2 is null and it returns.
        setMsgTabIcon();

        ((MainActivity) mContext).mFabController.updateFab(0);
    }

    /**
     * Adding the same listener twice has no effect, because contains compares with equals.
     */
    void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (!mOnPageChangeListeners.contains(listener)) {
            mOnPageChangeListeners.add(listener);
        }
    }

    /**
     * Puts the tab strip into the activity's title and refreshes the end icon for the current
     * page; it does nothing until setViewPager has inflated the title view.
     */
    public void addTitleCenterView() {
        if (mContext != null && mTitleCenterView != null) {
            ((MainActivity) mContext).addTitleCenterLayout(mTitleCenterView);
            setTitleImg(mViewPager.getCurrentItem());
        }
    }

    public void closeSearchView() {
        if (mContactsFragment != null) {
            mContactsFragment.closeSearchView();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("MainFragment onActivityCreated");
    }

    /**
     * Only the default banner image is handled. With rand from 0 to 40 it connects Tapjoy, 41 to
     * 60 initializes Bitlabs, 61 to 80 shows Pollfish, and any other value opens the scratch
     * products screen; for example rand 55 only initializes Bitlabs with the account id.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.banner_ad_default_img) {
            // Pick one of the offer walls at random
            final int rand = TkMobUtils.randomInt(0, 100);
            if (rand >= 0 && rand <= 40) {
                showProgress();
                AppUtils.logAccountEvent("start_tapjoy");

                // The progress shown above is dismissed on either callback, and an error message
                // is also shown as a toast.
                TapjoyOfferWall.getInstance().connect((Activity) mContext, AppConfig.getInstance().getAccountId(), new AdCallback() {
                    @Override
                    public void onError(String msg) {
                        dismissProgress();
                        ToastUtils.showShort(msg);
                    }

                    @Override
                    public void onFinish() {
                        dismissProgress();
                    }
                });
            } else if (rand > 40 && rand <= 60) {
                BitlabsManager.getInstance().init(AppConfig.getInstance().getAccountId());
            } else if (rand > 60 && rand <= 80) {
                AppUtils.logAccountEvent("start_pollfish");
                PollfishOfferWall.getInstance().show((Activity) mContext, AppConfig.getInstance().getAccountId(),
                        new AdCallback() {
                            @Override
                            public void onError(String msg) {
                                ToastUtils.showShort(msg);
                            }

                            @Override
                            public void onFinish() {
                                dismissProgress();
                            }
                        });
            } else {
                startFragmentActivity(this, new Intent(mContext, ScratchProductsActivity.class));
            }
        }
    }

    /**
     * Binds the banner slot and the pager, picks one of three default banner images, then requests
     * two banners.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        AppLog.debug("MainFragment onCreateView");
        mBannerAdFV = view.findViewById(R.id.banner_ad_fv);
        mBannerDefaultImg = view.findViewById(R.id.banner_ad_default_img);
        mViewPager = view.findViewById(R.id.view_pager);
        mViewPager.addOnPageChangeListener(this);
        mBannerDefaultImg.setOnClickListener(this);

        // rand 2 picks banner2 and 3 picks banner3; any other value keeps banner1.
        int rand = AppUtils.randomInt(1, 3);
        int id = R.drawable.banner1;
        if (rand == 2) {
            id = R.drawable.banner2;
        } else if (rand == 3) {
            id = R.drawable.banner3;
        }
        mBannerDefaultImg.setBackgroundResource(id);

        // No adapter exists yet at this point, so the icon is set for the pager's current item
        // before any page exists.
        setTitleImg(mViewPager.getCurrentItem());

        // Records whether the launcher native ad took the banner slot; this decides below whether
        // a loaded banner is shown after a delay or shown only if the slot is still empty.
        final boolean installed = LauncherNativeAdManager.getInstance().installBannerAd(mContext, mBannerAdFV);
        // This request only reports which source was picked for in-game banners, which is stored
        // in AppConfig.
        BannerAd.getInstance().requestIngameBanner(new BannerAdCallback() {
            @Override
            public void onSourceSelected(String type) {
                AppConfig.getInstance().setGameAdSource(type);
            }
        });

        BannerAd.getInstance().requestBanner(mContext, new BannerAdCallback() {
            // Replaces whatever the slot holds, including the launcher ad, and hides the default
            // image.
            private void showBanner(View adView) {
                mBannerAdFV.removeAllViews();
                mBannerAdFV.addView(adView);
                mBannerDefaultImg.setVisibility(View.GONE);
                mBannerAdFV.setVisibility(View.VISIBLE);
            }

            // 广告加载时间小于5s，延时展示广告
            private void delayShowBanner(View adView, long loadTime) {
                // The delay is 5000 ms minus the time since the launcher ad loaded, with a floor
                // of 0. An ad loaded 1200 ms ago waits 3800 ms, and one loaded 7000 ms ago is
                // shown at once.
                final long showTime = System.currentTimeMillis();
                final long elapsedTime = showTime - loadTime;
                AppLog.debug("TkBannerAd, show banner time: " + elapsedTime);

                TkMobUtils.runDelayed(() -> this.showBanner(adView), elapsedTime > 5 * 1000 ? 0 : 5 * 1000 - elapsedTime);
            }

            @Override
            public void onAdLoaded(View adView, String type) {
                // Returns if the banner slot was never bound.
                if (mBannerAdFV == null) {
                    return;
                }
                AppLog.debug("TkBannerAd, onAdLoadSuccess");
                if (!installed) {
                    AppLog.debug("TkBannerAd, onAdLoadSuccess 1");
                    LauncherNativeAdManager.getInstance().destroy();

                    // Without the launcher ad, any view already in the slot is kept rather than
                    // replaced.
                    if (mBannerAdFV.getChildCount() > 0) {
                        return;
                    }
                    mBannerAdFV.removeAllViews();
                    mBannerAdFV.addView(adView);

                    // addView leaves the child with LinearLayout params, because the slot is a
                    // LinearLayout, so the cast holds; the banner is then centered vertically.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adView.getLayoutParams();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    adView.setLayoutParams(lp);

                    mBannerDefaultImg.setVisibility(View.GONE);
                    mBannerAdFV.setVisibility(View.VISIBLE);
                } else {
                    final long loadTime = LauncherNativeAdManager.getInstance().getBannerLoadTime();
                    delayShowBanner(adView, loadTime);
                }
            }
        });
        return view;
    }

    /**
     * Resetting the count makes the next view's first setViewPager build a new adapter; the title
     * view and tab strip are kept.
     */
    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPagerCount = 0;
        AppLog.debug("MainFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Highlights the selected tab's label and turns the others black. A missing tab or custom view
     * returns from the whole method, which also skips the listeners and the title update below.
     */
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) {
                return;
            }
            View customView = tab.getCustomView();
            if (customView == null) {
                return;
            }
            TextView tv = customView.findViewById(R.id.tv);
            if (tv != null) {
                if (position == i) {
                    tv.setTextColor(getResources().getColor(R.color.color_19b4f5));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }

        for (int i = 0, size = mOnPageChangeListeners.size(); i < size; i++) {
            final ViewPager.OnPageChangeListener listener = mOnPageChangeListeners.get(i);
            listener.onPageSelected(position);
        }

        // Leaving the contacts page clears its query and closes the activity's search view.
        if (position != TAB_INDEX_CONTACTS) {
            if (mContactsFragment != null) {
                mContactsFragment.clearQueryText();
            }
            ((MainActivity) mContext).closeSearchView();
        }

        setTitleImg(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only when the activity reports index 1 is the page count resolved and the missed-call flag
     * cleared; after that, a pending message flag moves the pager to conversations.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("MainFragment onResume");
        if (MainActivity.mLastFgIndex == 1) {
            String hasVoipDevice = AppConfig.getInstance().getHasVoipDevice();
            // If either flag is empty there is no cached answer, so the device request runs;
            // otherwise Y gives three pages and any other value gives two.
            if (TextUtils.isEmpty(hasVoipDevice) || TextUtils.isEmpty(AppConfig.getInstance().getHasVoipCarrier())) {
                fetchDevice();
            } else {
                boolean present = TextUtils.equals(hasVoipDevice, "Y");
                setViewPager(present ? 3 : 2);
            }

            AppConfig.getInstance().setNewMissCall(false);
        }

        if (MessageNotifier.consumeFlagMsg((Activity) mContext)) {
            // With only two pages, ViewPager clamps this position to the last page.
            mViewPager.setCurrentItem(TAB_INDEX_CONVERSATIONS);
        }
    }

    /**
     * Shows the dot on the conversations tab when the message store has any unread thread. It
     * returns without change when there is no tab strip, no available account, or fewer than three
     * tabs.
     */
    public void setMsgTabIcon() {
        AppLog.debug("======== MainFragment setMsgTabIcon");
        if (mTabLayout == null) {
            return;
        }
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        TabLayout.Tab tab = mTabLayout.getTabAt(TAB_INDEX_CONVERSATIONS);
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        View view = customView.findViewById(R.id.img_dot);
        if (MessageStore.getInstance(mContext).getUnreadThreadCount() > 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored while there is no view.
     */
    void setPagerIndex(int index) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * Starts an activity from the given fragment and ignores a null intent; the debug line is
     * logged before the null check.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * The page count is fixed for each instance, so setViewPager creates a new adapter when the
     * count changes.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        private final int pageCount;

        MainPagerAdapter(FragmentManager fm, int behavior, int pageCount) {
            super(fm, behavior);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            AppLog.debug("PagerAdapter: " + position);
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for the
            // position, so the two fields point at the most recently created pages; a position
            // past 2 throws.
            switch (position) {
                case TAB_INDEX_CALL_LOG:
                    return new CallLogFragment();
                case TAB_INDEX_CONTACTS:
                    mContactsFragment = new ContactsFragment();
                    return mContactsFragment;
                case TAB_INDEX_CONVERSATIONS:
                    mConversationsFragment = new ConversationsFragment();
                    return mConversationsFragment;
                default:
                    throw new RuntimeException("No fragment at position:" + position);
            }
        }
    }
}
