package com.pririvan.totalk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CallNotification;
import com.pririvan.totalk.business.MsgNotifier;
import com.pririvan.totalk.database.MessageDatabase;
import com.pririvan.totalk.util.HandleBackFragment;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.view.DotBadgeImageView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;

/**
 * Home screen: a four-page ViewPager with tabs, a toolbar title per tab and an unread dot on the
 * message tab. Page events are passed on to registered listeners.
 */
public class MainFragment extends HandleBackFragment implements ViewPager.OnPageChangeListener {
  /**
   * These indices must match the order in getItem, addTabIcons and onPageSelected. TAB_EXTRA is
   * not a page, because getCount stops at TAB_ME.
   */
  public static final int TAB_CALL_LOG = 0;
  public static final int TAB_CONTACTS = 1;
  public static final int TAB_MSG = 2;
  public static final int TAB_ME = 3;
  public static final int TAB_EXTRA = 4;
  private ActionBar actionBar;
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private int currentPage = 0;
  private AppBarLayout appBarLayout;
  private ArrayList<ViewPager.OnPageChangeListener> pageChangeListeners =
      new ArrayList<>();
  private ContactsFragment contactsFragment;
  private MaterialSearchView searchView;
  /**
   * Refreshes the message badge on each local MSG_CHANGED broadcast.
   */
  private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateMsgBadge();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug("MainFragment onCreate  " + context.getPackageName());
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.pririvan.totalk.MSG_CHANGED");
    // Registered here and unregistered in onDestroy, so the receiver can fire while no view
    // exists. updateMsgBadge returns early when tabLayout is null.
    LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_main, container, false);
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    ((AppCompatActivity) context).setSupportActionBar(toolbar);

    actionBar = ((AppCompatActivity) context).getSupportActionBar();
    searchView = rootView.findViewById(R.id.search_view);
    MainPagerAdapter mSectionsPagerAdapter = new MainPagerAdapter(getChildFragmentManager());
    // Set up the ViewPager with the sections adapter.
    viewPager = rootView.findViewById(R.id.container);
    appBarLayout = rootView.findViewById(R.id.appbar_layout);
    viewPager.setAdapter(mSectionsPagerAdapter);
    viewPager.addOnPageChangeListener(this);

    tabLayout = rootView.findViewById(R.id.tabs);
    // setupWithViewPager creates the tabs from the adapter. addTabIcons must come after it, or
    // getTabAt returns null and setTabIcon throws.
    tabLayout.setupWithViewPager(viewPager);
    addTabIcons();
    setTitleText(getString(R.string.call_log));
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Showing the home screen clears the message, missed-call and call notifications.
    MsgNotifier.cancelMsgNotification(context);
    MsgNotifier.cancelMissedCallNotification(context);
    CallNotification callNotification = new CallNotification(context);
    callNotification.cancelCallNotification();

    Logger.debug("======== MainFragment onResume");
    updateMsgBadge();

    // If MsgNotifier reports a pending message flag, jump straight to the messages tab.
    boolean showMsgPage = MsgNotifier.consumeMsgFlag(getActivity());
    if (showMsgPage) {
      viewPager.setCurrentItem(MainFragment.TAB_MSG);
    }
  }

  @Override
  public void onDestroy() {
    // Unregister errors are logged instead of thrown, so super.onDestroy still runs.
    try {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    } catch (Exception e) {
      Logger.warn("unregister MsgChangeReceiver error: " + e.getMessage());
    }
    super.onDestroy();
  }

  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  private class MainPagerAdapter extends FragmentPagerAdapter {

    private MainPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Logger.debug("----->>> FragmentPagerAdapter getItem, position:" + position);
      switch (position) {
        case TAB_CALL_LOG:
          return new CallLogFragment();
        case TAB_CONTACTS:
          // The contacts page is kept so onPageSelected can reset its query when the user leaves
          // that tab.
          contactsFragment = new ContactsFragment();
          return contactsFragment;
        case TAB_MSG:
          return new ConversationListFragment();
        case TAB_ME:
          return new ProfileFragment();
        default:
          // Any position outside 0..TAB_ME is a programming error.
          throw new IllegalStateException("No fragment at position:" + position);
      }
    }

    @Override
    public int getCount() {
      // 4 tab
      return TAB_ME + 1;
    }
  }

  private void addTabIcons() {
    setTabIcon(TAB_CALL_LOG, R.drawable.ic_tab_calllog);
    setTabIcon(TAB_CONTACTS, R.drawable.ic_tab_contact);
    setTabIcon(TAB_MSG, R.drawable.ic_tab_sms);
    setTabIcon(TAB_ME, R.drawable.ic_tab_me);
  }

  private void setTabIcon(int tabIndex, int iconDrawableId) {
    TabLayout.Tab tabSMS = tabLayout.getTabAt(tabIndex);
    // A missing tab throws at once instead of leaving a page without an icon.
    if (tabSMS != null) {
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
          .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Every tab's custom view is a DotBadgeImageView; updateMsgBadge casts it back.
      DotBadgeImageView imageView = new DotBadgeImageView(context);
      imageView.setLayoutParams(layoutParams);
      imageView.setImageResource(iconDrawableId);
      tabSMS.setCustomView(imageView);
    } else {
      throw new NullPointerException("Tab SMS is null");
    }
  }

  private void updateMsgBadge() {
    Logger.debug("======== MainFragment setMsgTabIcon");
    if (tabLayout == null) {
      return;
    }
    TabLayout.Tab tabSMS = tabLayout.getTabAt(MainFragment.TAB_MSG);
    if (tabSMS != null) {
      DotBadgeImageView badgeImg = ((DotBadgeImageView) tabSMS.getCustomView());
      if (badgeImg != null) {
        int unreadMsg = MessageDatabase.getInstance(context).getUnreadCount();
        // Any positive unread count from MessageDatabase shows the dot; zero hides it.
        if (unreadMsg > 0) {
          badgeImg.showBadge(true);
        } else {
          badgeImg.showBadge(false);
        }
      }
    } else {
      throw new NullPointerException("Tab Msg is null");
    }
  }

  private void setTitleText(String title) {
    try {
      // With no action bar, this title is skipped after the bar is fetched again, so a later call
      // can set one. Any exception is logged, not thrown.
      if (actionBar == null) {
        Logger.error("mActionBar is null");
        setHasOptionsMenu(true);
        actionBar = ((AppCompatActivity) context).getSupportActionBar();
        return;
      }
      actionBar.setTitle(title);
    } catch (Exception e) {
      Logger.logException("setTitleText:" + title + ", error", e);
    }
  }

  public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
    // Duplicates are ignored so a listener is not called twice per event.
    if (!pageChangeListeners.contains(listener)) {
      pageChangeListeners.add(listener);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    currentPage = position;
    int len = pageChangeListeners.size();
    for (int i = 0; i < len; i++) {
      pageChangeListeners.get(i).onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    currentPage = position;
    // Re-expands the app bar, so a bar collapsed on the previous page shows the new title.
    appBarLayout.setExpanded(true);
    switch (position) {
      case TAB_CALL_LOG:
        setTitleText(getString(R.string.call_log));
        break;
      case TAB_CONTACTS:
        setTitleText(getString(R.string.contacts));
        break;
      case TAB_MSG:
        setTitleText(getString(R.string.msg));
        break;
      case TAB_ME:
        setTitleText(getString(R.string.me));
        break;
      default:
        break;
    }

    int len = pageChangeListeners.size();
    for (int i = 0; i < len; i++) {
      pageChangeListeners.get(i).onPageSelected(position);
    }

    // Leaving the contacts tab resets its query and closes the search view. This relies on
    // currentPage having been updated above.
    if (currentPage != TAB_CONTACTS) {
      if (contactsFragment != null) {
        contactsFragment.resetQuery();
      }
      closeSearchIfOpen();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    int len = pageChangeListeners.size();
    for (int i = 0; i < len; i++) {
      pageChangeListeners.get(i).onPageScrollStateChanged(state);
    }
  }

  MaterialSearchView getSearchView() {
    return searchView;
  }

  private void closeSearchIfOpen() {
    if (searchView != null && searchView.isSearchOpen()) {
      searchView.closeSearch();
    }
  }
}
