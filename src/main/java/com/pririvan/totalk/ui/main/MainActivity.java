/*
 * The main screen after sign-in. It first checks that an account exists and that permissions are
 * granted, then builds five tab fragments switched by a bottom navigation bar, a side drawer
 * holding the profile fragment, and a dialpad fragment that slides over the call tab. On launch it
 * starts loading several ad sources, fetches remote config and chat identity, and starts a contact
 * sync when contact access is held. A shared in-call view model drives either a return-to-call
 * banner or a floating window, and a bound service shows and cancels call notifications. Local
 * broadcasts and incoming intents (deep links, shared images or text) are routed to calls, a web
 * page, or view models that other screens read.
 */
package com.pririvan.totalk.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.BidNativeAd;
import com.pririvan.tkmob.LocalNativeAd;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.adsource.applovin.ApplovinGuaGuaCardNative;
import com.pririvan.tkmob.adsource.applovin.ApplovinNative;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.AdApplication;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.ad.MobTokenFetcher;
import com.pririvan.totalk.animation.AnimationEndListener;
import com.pririvan.totalk.animation.FloatingActionButtonController;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.pririvan.totalk.animation.ViewAnimations;
import com.pririvan.totalk.business.KeepAliveWorker;
import com.pririvan.totalk.business.MessageNotifier;
import com.pririvan.totalk.business.MessageTaskExecutor;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.service.NotificationCallService;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.DialpadFragment;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.me.MeFragment;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.ui.other.AgentWebActivity;
import com.pririvan.totalk.ui.other.RequestPermissionsActivity;
import com.pririvan.totalk.push.GooglePushRegistrar;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.BackHandlerHelper;
import com.pririvan.totalk.util.BottomNavBadge;
import com.pririvan.totalk.util.CallFloatUtil;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.file.FileUtil;
import com.pririvan.totalk.vo.ImExtJsonVO;
import com.pririvan.totalk.vo.ImSetVO;
import com.pririvan.totalk.vo.InCallVO;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hyphenate.easeui.model.EaseEvent;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This instance listens for its own clicks, for call-tab page changes and for drawer events, so
 * tab, dialpad and drawer state all change in one place.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        DrawerLayout.DrawerListener {

  /**
   * Tag under which the dialpad fragment is added to its container.
   */
  private static final String TAG_DIAL_PAD_FRAGMENT = "dialpad";

  /**
   * Tab fragments in bottom-bar order: 0 conversations, 1 call tab, 2 shorts, 3 game, 4 task.
   * switchFragment and the navigation listener index into this list.
   */
  private ArrayList<Fragment> mFragments;
  /**
   * Held directly because the dialpad, pager and search logic call into it. MeFragment is not in
   * mFragments; it lives in the drawer container.
   */
  private MainFragment mMainFragment;
  private DialpadFragment mDialpadFragment;
  private MeFragment mMeFragment;

  private RelativeLayout mTitleCenterLayout;
  private ImageView mTitleImg, mTitleImg2;
  private MaterialSearchView mSearchView;

  /**
   * Attached to the bottom bar in initView so the bar hides on scroll; slideUp brings it back.
   */
  private HideBottomViewOnScrollBehavior<BottomNavigationView> mBottomBehavior;
  public FloatingActionButtonController mFabController;
  private Animation mSlideIn;
  private Animation mSlideOut;
  /**
   * True from showDialpadFragment until hideDialpadFragment starts the slide-out. It keeps
   * repeated show or hide calls from running twice.
   */
  private boolean mIsDialpadShown;

  /**
   * Page of the call tab's pager, updated in onPageSelected. The dial button is shown only while
   * this is 0.
   */
  public int mCurrPageIndex = 0;

  /**
   * Static, so it outlives any single instance. It is the mFragments index of the fragment
   * switchFragment showed last and starts at 0.
   */
  public static int mLastFgIndex = 0;

  /**
   * Taken when the instance is constructed; onBackPressed ignores back presses within 3000 ms of
   * it.
   */
  private final long mStartTime = System.currentTimeMillis();

  /**
   * Comes from the app-wide provider, so this activity and the in-call screens share the same call
   * state.
   */
  InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);

  private BottomNavigationView mBottomNavigationView;

  private View mReturnCallView;

  /**
   * Null until the service connects. The notification helpers do nothing while it is null.
   */
  private NotificationCallService.CallBinder mBinderService;
  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service is bound in onCreate and returns its CallBinder here; the cast throws for any
      // other binder type.
      mBinderService = (NotificationCallService.CallBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  /**
   * Receives the local MSG_CHANGED action. The extras decide what happens, in priority order: a
   * non-empty "number" starts a call, otherwise a non-empty "url" opens a web page, otherwise only
   * the message tab icon is refreshed.
   */
  private final BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      AppLogger.debug("MsgChangeReceiver");
      if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("number"))) {
        String fullNumber = intent.getStringExtra("number");
        CallManager.getInstance().startCall(App.instance(), fullNumber);
      } else if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("url"))) {
        Intent webIntent = new Intent(context, AgentWebActivity.class);
        webIntent.putExtra("url", intent.getStringExtra("url"));
        // LocalBroadcastManager passes the application context to onReceive, and starting an
        // activity from a non-activity context needs NEW_TASK.
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
      } else {
        if (mMainFragment != null) {
          mMainFragment.setMsgTabIcon();
        }
      }
    }
  };


  /**
   * Runs when the dialpad slide-out ends. It restores the MainFragment opacity that
   * showDialpadFragment faded to 0, then hides the dialpad fragment and sets the dial button.
   */
  private AnimationEndListener mSlideOutListener = new AnimationEndListener() {
    @Override
    public void onAnimationEnd(Animation animation) {
      if (mMainFragment.getView() != null) {
        mMainFragment.getView().animate().alpha(1f).withLayer();
      } else {
        AppLogger.warn("MainFragment getView is null");
      }
      commitDialpadFragmentHide();
    }
  };

  private InterstitialHandler mInterstitialHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLogger.debug("MainActivity onCreate");
    // With no account, local data is wiped and login opens. The early return skips setContentView
    // and all later setup, including the binding and receiver that onDestroy undoes.
    if (!AppConfig.getInstance().isAccountAvailable()) {
      LoginActivity.clearAllData();
      LoginActivity.startLoginActivity();
      return;
    }
    // Returns true when it has launched the permission screen. Setup stops here in the same way as
    // the login branch.
    boolean needPermission = RequestPermissionsActivity.startPermissionActivity(this);
    if (needPermission) {
      AppLogger.debug("------- Need Request Permissions --------");
      return;
    }
    AdApplication application = (AdApplication) getApplication();
    // The ad screen is started only for non-VIP users, when an ad is available and not already
    // showing, and when no call is in progress.
    if (!AppConfig.getInstance().isVip() && application.isAdAvailable() && !application.isShowing() && inCallVM.getCallInfo().getValue() == null) {
      EmptyActivity.start(true);
    }
    setContentView(R.layout.activity_main);

    LauncherActivity.sIsHasLock=false;
    fetchNews();

    // initView must run before initBottomNavigationView and the call observer below, which use its
    // views. initFramgents must run before any tab is selected, because the listener indexes
    // mFragments.
    initView();

    initFramgents();

    initBottomNavigationView();

    initAd();

    com.pririvan.totalk.database.DatabaseManager.upgradeDatabase(this);
    mIsDialpadShown = false;

    // A non-null state means the system is recreating the activity. Instead of restoring, it
    // relaunches the launcher and finishes every tracked activity.
    if (savedInstanceState != null) {
      startActivity(new Intent(this, LauncherActivity.class));
      AppLifecycleManager.getInstance().finishAllActivities();
    }

    // A null tint list keeps each tab icon's own colours instead of the default tint.
    mBottomNavigationView.setItemIconTintList(null);

    // This goes through the selection listener set in initBottomNavigationView, which shows
    // fragment 0 via switchFragment(0).
    mBottomNavigationView.setSelectedItemId(R.id.tab_main_im);

    // The profile fragment goes into the drawer container, outside mFragments, so tab switches
    // never hide it.
    getSupportFragmentManager().beginTransaction().add(R.id.drawlayout_fm, mMeFragment, "MAIN_FRAGMENT").commit();

    permission();

    GooglePushRegistrar.getInstance().registerPush();

    getInfo();

    setClearDataDuration();

    // Call info null means no call: the notification, banner and floating window are removed at
    // once. A non-null value is acted on only after a 2000 ms delay.
    inCallVM.getCallInfo().observe(this, new Observer<InCallVO>() {
      @Override
      public void onChanged(InCallVO inCallVO) {
        AppLogger.debug("MainActivity, inCallVO:  " + inCallVO);
        if (inCallVO == null) {
          cancelCallNotification();
          AppLogger.debug("MainActivity, ReturnCallView GONE");
          mReturnCallView.setVisibility(View.GONE);
          CallFloatUtil.getInstance().dismissFloat();
        } else {
          // The delay gives an in-call screen time to reach the top; if one has, nothing is shown.
          // Call info is read again after the delay because the call may have ended meanwhile.
          getWindow().getDecorView().postDelayed(() -> {
            if (AppLifecycleManager.getInstance().getTopActivity() instanceof InCallActivity
                    || AppLifecycleManager.getInstance().getTopActivity() instanceof ChatRoomInCallActivity) {
              return;
            }
            InCallVM vm = App.instance().getAppViewModelProvider().get(InCallVM.class);
            if (vm.getCallInfo().getValue() == null) {
              cancelCallNotification();
              mReturnCallView.setVisibility(View.GONE);
              CallFloatUtil.getInstance().dismissFloat();
              return;
            }
            // For any call state other than 2: without the floating-window permission the banner
            // in this layout is shown; with it, the floating window is shown unless it is already
            // up.
            if (vm.getCallInfo().getValue().getCallState() != 2) {
              if (!PermissionUtils.checkPermission(App.instance())) {
                AppLogger.debug("MainActivity, ReturnCallView VISIBLE");
                mReturnCallView.setVisibility(View.VISIBLE);
              } else {
                if (!CallFloatUtil.getInstance().isShowing()){
                  AppLogger.debug("======>>>>>> MainActivity, CallFloatUtil show ");
                  CallFloatUtil.getInstance().showFloat(MainActivity.this, false);
                }
              }
            }
          }, 2000);
        }
      }
    });

    // post waits for the bar's first layout, then the clipboard check runs 3000 ms later.
    mBottomNavigationView.post(() -> TkMobUtils.runDelayed(() -> ClipboardAssistance.checkClipboardOnStart(MainActivity.this), 3000L));

    // BIND_AUTO_CREATE creates the service if needed. mBinderService is filled later, through
    // mServiceConnection.
    bindService(new Intent(this, NotificationCallService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.pririvan.totalk.MSG_CHANGED");
    // Registered with the local manager, so only in-process broadcasts of this action arrive. It
    // is unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMsgChangeReceiver, intentFilter);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // One second after the window attaches, any LauncherActivity instances still open are
    // finished.
    TkMobUtils.runDelayed(() -> AppLifecycleManager.getInstance().finishActivitiesOfClass(LauncherActivity.class), 1000L);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mInterstitialHandler != null) {
      mInterstitialHandler.cancelInterstitial();
    }
    inCallVM.getCallInfo().removeObservers(this);
    // When onCreate returned early, the service was never bound and unbindService throws
    // IllegalArgumentException. The catch logs it instead of crashing; the receiver was not
    // registered in that case either.
    try {
      unbindService(mServiceConnection);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgChangeReceiver);
    } catch (Exception e) {
      AppLogger.warn("unregister MsgChangeReceiver error: " + e.getMessage());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Forwards pause to the interstitial and reward ad singletons, matching the onResume calls.
    TkInterstitialAd.getInstance().onPause(this);
    RewardAd.getInstance().onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppLogger.debug("------------------ MainActivity onResume ------------------ ");

    // Each resume asks for a launcher native ad and stores its unit id. When none comes back, an
    // empty id is stored, so the value always reflects the latest request.
    LocalNativeAd.getInstance().loadLauncherAd(vo -> {
      AppLogger.debug("requestLauncherAd, vo: " + vo);
      if (vo == null) {
        CommonConfig.getInstance().setNativeId("");
        return;
      }

      CommonConfig.getInstance().setNativeId(vo.getAdUnitId());
    });

    TkInterstitialAd.getInstance().onResume(this);
    RewardAd.getInstance().onResume(this);

    // Clears message notifications once the user is on this screen.
    MessageNotifier.cancelAllNotifications(this);

    // The missed-call flag may have changed while the activity was away, so the badge is
    // refreshed.
    setMissCallTabIcon();
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Intent intent = getIntent();
    // Handles the launching intent; intents that arrive later come through onNewIntent.
    handleImage(intent);
  }

  /**
   * The contacts and microphone prompt appears only while isShowContact is set. The flag is
   * cleared before the request, so later launches only check whether contacts access is already
   * granted and, if so, sync contacts.
   */
  private void permission() {
    if (AppConfig.getInstance().isShowContact()) {
      AppConfig.getInstance().setShowContact(false);
      AppLogger.debug("MainActivity, request  permission");
      XXPermissions
              .with(this)
              .permission(Manifest.permission.READ_CONTACTS, //通讯录
                      Manifest.permission.RECORD_AUDIO) //麦克风
              .request(new OnPermissionCallback() {
                @Override
                public void onDenied(List<String> permissions, boolean never) {
                  OnPermissionCallback.super.onDenied(permissions, never);
                  AppLogger.debug("MainActivity, request onDenied: " + permissions);
                  // Denying contacts access clears the tables of the local app database.
                  if (permissions != null && permissions.contains(Manifest.permission.READ_CONTACTS)) {
                    com.pririvan.totalk.database.DatabaseManager.clearTables(App.instance());
                  }
                }

                @Override
                public void onGranted(List<String> permissions, boolean all) {
                  AppLogger.debug("MainActivity, request onGranted: " + permissions);
                  // onGranted can report only part of the requested permissions. The contact sync
                  // starts only when READ_CONTACTS is in the granted list.
                  if (permissions != null && permissions.contains(Manifest.permission.READ_CONTACTS)) {
                    MessageTaskExecutor.startContactUpdate(App.instance());
                  }
                }

              });
    } else {
      if (XXPermissions.isGranted(this, Manifest.permission.READ_CONTACTS)) {
        MessageTaskExecutor.startContactUpdate(App.instance());
      }
    }
  }

  @Override
  public void onAttachFragment(@NonNull Fragment fragment) {
    // Only a dialpad attached while a reference is already held replaces that reference. When the
    // dialpad is not marked shown, MainFragment is hidden.
    if (fragment instanceof DialpadFragment && mDialpadFragment != null) {
      mDialpadFragment = (DialpadFragment) fragment;

      if (!mIsDialpadShown) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mMainFragment);
        ft.commit();
      }
    } else if (fragment instanceof MainFragment) {
      // Registers this activity with the call tab's pager, so onPageSelected tracks mCurrPageIndex
      // and the dial button.
      if (mMainFragment != null) {
        mMainFragment.addOnPageChangeListener(this);
      }
    }
  }

  private void initBottomNavigationView() {
    // Each case passes the item's index in mFragments to switchFragment, then has that fragment
    // place its view in the toolbar centre. The casts depend on the order set in initFramgents.
    // Returning true marks the item as selected.
    mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
      switch (item.getItemId()) {
        case R.id.tab_main_im:
          switchFragment(0);
          ConversationListFragment fragment0 = (ConversationListFragment) mFragments.get(0);
          fragment0.addTitleCenterView();
          break;

        case R.id.tab_main_call:
          // Opening the call tab clears the missed-call flag before setMissCallTabIcon runs, so
          // the badge on item 1 is hidden.
          AppConfig.getInstance().setNewMissCall(false);
          switchFragment(1);
          MainFragment f = (MainFragment) mFragments.get(1);
          f.addTitleCenterView();
          setMissCallTabIcon();
          break;

        case R.id.tab_main_video:
          switchFragment(2);
          MainShortsFragment fragment2 = (MainShortsFragment) mFragments.get(2);
          fragment2.addTitleCenterView();
          break;

        case R.id.tab_main_game:
          switchFragment(3);
          MainGameFragment gameFragment = (MainGameFragment) mFragments.get(3);
          gameFragment.addTitleCenterView();
          break;

        case R.id.tab_main_free_pt:
          switchFragment(4);
          MainPtFragment fragment = (MainPtFragment) mFragments.get(4);
          fragment.addTitleCenterView();
          // The task tab starts its ad setup on every selection, not only the first.
          fragment.initTaskFragmentAd();
          break;
      }
      return true;
    });
  }

  private void initAd() {
    KeepAliveWorker.start(this);

    // The handler must exist before fetchMobToken receives it and before the interstitial callback
    // below refers to it.
    mInterstitialHandler = new InterstitialHandler();
    AdApplication adApplication = (AdApplication) getApplication();
    adApplication.admobAppOpenAdManager.loadAd(getApplicationContext());
    MobTokenFetcher.fetchMobToken(mInterstitialHandler);
    TkMobManager.getInstance().setBirthday(AppConfig.getInstance().getBirthday());

    ApplovinGuaGuaCardNative.getInstance().load();
    LocalNativeAdManager.resetAndRequest();

    AppWallNativeAd.getInstance().requestAd(this);
    RewardAd.getInstance().fetchAdSource(this);

    // Read once. It gates only the first interstitial request at the end; the other ad sources
    // load for VIP users too.
    boolean isVip = AppConfig.getInstance().isVip();
    // Each time the interstitial singleton calls back, a new interstitial is requested and the
    // handler schedules the next showing.
    TkInterstitialAd.getInstance().setCallback(() -> {
      TkInterstitialAd.getInstance().requestAd(this);

      if (mInterstitialHandler != null) {
        mInterstitialHandler.scheduleInterstitial();
      }
    });

    ApplovinNative.getInstance().load();

    BidNativeAd.getInstance().requestAd(this);

    if (!isVip) {
      TkInterstitialAd.getInstance().requestAd(this);
    }
  }

  /**
   * The order of the adds fixes the tab indices used by the navigation listener, switchFragment
   * and mLastFgIndex. Reordering it means updating all three.
   */
  private void initFramgents() {
    mFragments = new ArrayList<Fragment>();
    mMainFragment = new MainFragment();
    MainGameFragment gameFragment = new MainGameFragment();
    MainPtFragment mainTaskFragment = new MainPtFragment();
    MainShortsFragment mainShortsFragment = new MainShortsFragment();
    mMeFragment = new MeFragment();

    // This fragment is reachable only through mFragments.get(0).
    mFragments.add(new ConversationListFragment());
    mFragments.add(mMainFragment);
    mFragments.add(mainShortsFragment);
    mFragments.add(gameFragment);
    mFragments.add(mainTaskFragment);
  }

  private void initView() {
    setStatusBarColorWithDarkText(getResources().getColor(R.color.white));
    Toolbar toolbar = findViewById(R.id.toolbar);
    mTitleCenterLayout = findViewById(R.id.toolbar_center_layout);
    mTitleImg = findViewById(R.id.title_img1);
    mTitleImg2 = findViewById(R.id.title_img2);
    mSearchView = findViewById(R.id.search_view);
    mBottomNavigationView = findViewById(R.id.bottom_navigation_view);

    mReturnCallView = findViewById(R.id.return_call_tv);

    DrawerLayout drawerLayout = findViewById(R.id.drawlayout);
    View fabContainer = findViewById(R.id.fab_container);
    drawerLayout.addDrawerListener(this);

    CoordinatorLayout.LayoutParams layoutParams =
            (CoordinatorLayout.LayoutParams) mBottomNavigationView.getLayoutParams();

    // The inline assignment keeps the behaviour so that showBottom and onPageSelected can slide
    // the bar back up.
    layoutParams.setBehavior(mBottomBehavior = new HideBottomViewOnScrollBehavior<>());

    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    // The toggle draws the toolbar drawer icon and listens to the drawer. This activity was
    // registered as a listener above so it can refresh VIP state when the drawer opens.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer,
            R.string.close_drawer);

    toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorAccent));
    // With slide animation off, the drawer icon stays still while the drawer is dragged.
    toggle.setDrawerSlideAnimationEnabled(false);
    toggle.syncState();
    drawerLayout.addDrawerListener(toggle);

    ImageButton fab = findViewById(R.id.fab_dial);
    fab.setOnClickListener(this);
    // The controller shows and hides the whole fab container, not just the button.
    mFabController = new FloatingActionButtonController(this, fabContainer, fab);

    mSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
    mSlideIn.setInterpolator(ViewAnimations.decelerateInterpolator);
    // The slide-in needs no end work. Only the slide-out has a listener, which commits the dialpad
    // hide.
    mSlideIn.setAnimationListener(null);
    mSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
    mSlideOut.setInterpolator(ViewAnimations.accelerateInterpolator);
    mSlideOut.setAnimationListener(mSlideOutListener);

    mReturnCallView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.fab_dial) {
      if (!mIsDialpadShown) {
        showDialpadFragment();
      }
    } else if (id == R.id.return_call_tv) {
      // Reads the same shared view model as the field. With no call, the click does nothing.
      // Otherwise it opens the chat-room or the normal in-call screen depending on isChatRoom.
      InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
      if (inCallVM.getCallInfo().getValue() == null) {
        return;
      }
      if (inCallVM.getCallInfo().getValue().isChatRoom()) {
        ChatRoomInCallActivity.startInCallActivity(MainActivity.this);
      } else {
        InCallActivity.startInCallActivity(MainActivity.this);
      }
    }
  }

  private void fetchNews() {
    // The news database for the current account is opened before the video view model starts its
    // fetch.
    DatabaseManager.getInstance(this).openNewsDatabase(AppConfig.getInstance().getAccountId());

    VideoVM vm = App.instance().getAppViewModelProvider().get(VideoVM.class);
    vm.fetchNewsData(false);
  }

  @Override
  public void onBackPressed() {
    // Back presses are handled in this order. An open dialpad is closed and cleared. Presses
    // within 3 s of construction are swallowed. When no fragment handles the press, the task is
    // moved to the background instead of the activity finishing, so it stays alive.
    if (mIsDialpadShown) {
      hideDialpadFragment(true);
    } else if (System.currentTimeMillis() - mStartTime < 3000) {
      // Back presses shortly after launch are ignored
    } else if (!BackHandlerHelper.isBackHandled(this)) {
      // moveTaskToBack returns false when the task was not moved; the activity stack is logged in
      // that case.
      if (!moveTaskToBack(true)) {
        AppLogger.debug("moveTaskToBack:  " + AppLifecycleManager.getInstance().getActivityStack().toString());
      }
    } else {
      // Reached when a fragment consumed the press. The log line asks BackHandlerHelper a second
      // time.
      AppLogger.debug("onBackPressed:  " + BackHandlerHelper.isBackHandled(this));
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // The position comes from the call tab's pager. Every page change slides the bar back up, and
    // only page 0 shows the dial button.
    mCurrPageIndex = position;
    mBottomBehavior.slideUp(mBottomNavigationView);

    if (position == 0) {
      mFabController.showWithDelay(0);
    } else {
      mFabController.hide();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * Finishes any existing MainActivity first so only the new one remains. NEW_TASK lets callers
   * pass a non-activity context.
   */
  public static void startMainActivity(Context context) {
    final AppLifecycleManager lifecycleManager = AppLifecycleManager.getInstance();
    lifecycleManager.finishActivitiesOfClass(MainActivity.class);
    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  //<editor-fold desc="Top Toolbar">

  public ImageView setTitleEndImg(int drawableId) {
    // Returns null before initView has found the view. A drawableId of 0 or less hides the image.
    // Otherwise the image is shown and returned so the caller can attach handlers.
    if (mTitleImg == null) {
      return null;
    }
    if (drawableId <= 0) {
      mTitleImg.setVisibility(View.GONE);
    } else {
      mTitleImg.setVisibility(View.VISIBLE);
      mTitleImg.setBackgroundResource(drawableId);
    }
    return mTitleImg;
  }

  public ImageView setTitleEndImg2(int drawableId) {
    if (mTitleImg2 == null) {
      return null;
    }
    // The current animation is read before anything changes. A new pulse starts only when none is
    // set or initialised, so repeated calls with a drawable do not restart it.
    Animation animation = mTitleImg2.getAnimation();
    if (drawableId <= 0) {
      mTitleImg2.clearAnimation();
      mTitleImg2.setVisibility(View.GONE);
    } else {
      mTitleImg2.setVisibility(View.VISIBLE);
      mTitleImg2.setBackgroundResource(drawableId);
      if (animation==null || !animation.isInitialized()) {
        // Scales from 0 to full size around the centre. 500 ms per pass and 3 repeats in reverse
        // mode give 4 alternating passes, about 2000 ms in total.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f,
                0.0f, 1.0f, Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        //设置动画持续周期
        scaleAnim.setDuration(500);
        scaleAnim.setRepeatCount(3);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        scaleAnim.setAnimationListener(new AnimationEndListener());
        mTitleImg2.startAnimation(scaleAnim);
      }
    }
    return mTitleImg2;
  }

  public void addTitleCenterLayout(View view) {
    if (mTitleCenterLayout == null)
      return;
    // The centre holds one view at a time; any previous view is removed first.
    mTitleCenterLayout.removeAllViews();
    mTitleCenterLayout.addView(view);
  }

  public MaterialSearchView getSearchView() {
    return mSearchView;
  }

  public void closeSearchView() {
    // Closes the search only when it is open.
    if (mSearchView != null && mSearchView.isSearchOpen()) {
      mSearchView.closeSearch();
    }
  }

  //</editor-fold>

  //<editor-fold desc="Dialpad">

  private void showDialpadFragment() {
    // The first call adds the dialpad to dialtacts_container under its tag; later calls only show
    // it. commitAllowingStateLoss avoids an exception if state was already saved. The slide-in
    // itself starts in onDialpadShown.
    if (mIsDialpadShown)
      return;

    mIsDialpadShown = true;

    // Marks the call tab as not visible to the user while the dialpad covers it;
    // hideDialpadFragment sets it back.
    mMainFragment.setUserVisibleHint(false);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (mDialpadFragment == null) {
      mDialpadFragment = new DialpadFragment();
      transaction.add(R.id.dialtacts_container, mDialpadFragment, TAG_DIAL_PAD_FRAGMENT);
    } else {
      transaction.show(mDialpadFragment);
    }
    transaction.commitAllowingStateLoss();

    mFabController.hide();

    if (mMainFragment.getView() != null) {
      mMainFragment.getView().animate().alpha(0f).withLayer();
    } else {
      AppLogger.warn("MainFragment getView is null");
    }
  }

  public void onDialpadShown() {
    // mDialpadFragment must already be set, which showDialpadFragment ensures. The slide-in starts
    // only once the dialpad's view exists.
    if (mDialpadFragment.getView() != null) {
      mDialpadFragment.getView().startAnimation(mSlideIn);
    } else {
      AppLogger.warn("DialpadFragment getView is null");
    }
  }

  public void hideDialpadFragment(boolean clearDialpad) {
    // Clearing happens whenever the dialpad view exists, even when the dialpad is already hidden.
    // The fragment itself is hidden only after the slide-out ends, by commitDialpadFragmentHide.
    if (mDialpadFragment == null || mDialpadFragment.getView() == null) {
      return;
    }
    if (clearDialpad) {
      mDialpadFragment.clearDialpad();
    }
    if (!mIsDialpadShown) {
      return;
    }
    mIsDialpadShown = false;

    mMainFragment.setUserVisibleHint(true);

    mDialpadFragment.getView().startAnimation(mSlideOut);
  }

  private void commitDialpadFragmentHide() {
    // The isHidden check avoids committing a hide for a dialpad that is already hidden.
    if (mDialpadFragment != null && !mDialpadFragment.isHidden()) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(mDialpadFragment);
      transaction.commitAllowingStateLoss();
    }

    if (mFabController == null)
      return;

    // Example: call tab current (mLastFgIndex 1) and its pager on page 0 shows the button. With
    // conversations current (index 0), it is hidden.
    if (mCurrPageIndex == 0 && mLastFgIndex == 1) {
      mFabController.showWithDelay(0);
    } else {
      mFabController.hide();
    }
  }

  private void switchFragment(int curPos) {
    // The button shows only when switching to the call tab (1) while mCurrPageIndex is 0; every
    // other target hides it. An open search on the call tab is closed on every switch.
    if (curPos == 1 && mCurrPageIndex == 0) {
      mFabController.showWithDelay(0);
    } else {
      mFabController.hide();
    }
    if (mMainFragment != null) {
      mMainFragment.closeSearchView();
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    Fragment fragment = mFragments.get(curPos);
    Fragment mLastfg = mFragments.get(mLastFgIndex);
    // Updated before the commit. When curPos equals the previous index, the same fragment is
    // hidden and then shown in one transaction, so it stays visible.
    mLastFgIndex = curPos;
    transaction.hide(mLastfg);
    if (!fragment.isAdded()) {
      getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      // A fragment that is not yet added goes into dialtacts_frame the first time it is shown.
      // Later switches only hide and show it.
      transaction.add(R.id.dialtacts_frame, fragment);
    }

    transaction.show(fragment);
    transaction.commitAllowingStateLoss();
  }

  public void goToCallLogFragment() {
    // Selecting the item runs the navigation listener, which calls switchFragment(1). The pager is
    // then reset to its first page.
    mBottomNavigationView.setSelectedItemId(R.id.tab_main_call);
    if (mMainFragment != null) {
      mMainFragment.setPagerIndex(0);
    }
  }

  public void goToGameFragment() {
    mBottomNavigationView.setSelectedItemId(R.id.tab_main_game);
  }

  public void goToFreePtFragment() {
    mBottomNavigationView.setSelectedItemId(R.id.tab_main_free_pt);
  }

  @Override
  public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

  }

  @Override
  public void onDrawerOpened(@NonNull View drawerView) {
    // VIP state in the drawer's profile fragment is refreshed every time the drawer opens.
    if (mMeFragment != null) {
      mMeFragment.setVip();
    }
  }

  @Override
  public void onDrawerClosed(@NonNull View drawerView) {

  }

  @Override
  public void onDrawerStateChanged(int newState) {

  }

  //</editor-fold>

  // <editor-fold desc="---------- deep link ---------- ">

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The new intent is handled before setIntent, so later getIntent calls return the newest
    // intent.
    handleImage(intent);
    setIntent(intent);
  }

  private void handleImage(Intent intent) {
    Bundle bundle = intent.getExtras();
    String action = intent.getAction();
    String type = intent.getType();
    Uri uri = intent.getData();
    // Deep-link query values: fromThird equal to "true" posts true to LoginVM, and a non-empty url
    // opens in the in-app web view. Either can appear without the other.
    if (uri != null) {
      String fromThird = uri.getQueryParameter("fromThird");
      String webUrl = uri.getQueryParameter("url");
      AppLogger.debug("MainActivity, fromThird: " + fromThird);
      AppLogger.debug("MainActivity, webUrl: " + webUrl);
      if (TextUtils.equals(fromThird, "true")) {
        App.instance().getAppViewModelProvider().get(LoginVM.class).isFromThird().postValue(true);
      }
      if (!TextUtils.isEmpty(webUrl)) {
        ClipboardAssistance.openAgentWeb(this, webUrl);
      }
    }

    // For a share: a stream extra is copied to a local file and its path is posted to LoginVM;
    // otherwise plain text is posted. postValue delivers the value on the main thread.
    if (Intent.ACTION_SEND.equals(action)) {
      if (bundle.containsKey(Intent.EXTRA_STREAM)) {
        try {
          Uri imageUri = bundle.getParcelable(Intent.EXTRA_STREAM);
          // Copy or parcel failures are caught and logged, and nothing is posted in that case.
          String imgPath = FileUtil.copyUriToLocalPath(this, imageUri);
          App.instance().getAppViewModelProvider().get(LoginVM.class).getMShareImagePath().postValue(imgPath);
        } catch (Exception e) {
          AppLogger.error("ACTION_SEND, onResume e: " + e);
        }
      } else if (TextUtils.equals("text/plain", type)) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_TITLE);
        App.instance().getAppViewModelProvider().get(LoginVM.class).getMShareText().postValue(text);
      }
    }
  }


  // <editor-fold desc="---------- other ---------- ">

  public void showBottom() {
    // Public so fragments can bring the bottom bar back after it hid on scroll.
    mBottomBehavior.slideUp(mBottomNavigationView);
  }

  public void setMissCallTabIcon() {
    AppLogger.debug("======== MainFragment setMsgTabIcon");
    // Badge index 1 is the call tab. Nothing changes when there is no account or the bar is not
    // yet found.
    if (mBottomNavigationView != null && AppConfig.getInstance().isAccountAvailable()) {
      if (AppConfig.getInstance().isNewMissCall()) {
        BottomNavBadge.showBadge(mBottomNavigationView, 1);
      } else {
        BottomNavBadge.hideBadge(mBottomNavigationView, 1);
      }
    }
  }

  public void cancelCallNotification() {
    // Does nothing until the service has connected; showCallNotification below works the same way.
    if (mBinderService != null) {
      mBinderService.cancelNotification();
    }
  }

  public void showCallNotification(String nickName, String number) {
    if (mBinderService != null) {
      mBinderService.showCallNotification(nickName, number);
    }
  }

  void getInfo() {
    ApiHelper.fetchConfig(null);
    // TreeMap keeps the request parameters sorted by key.
    TreeMap<String, Object> map = new TreeMap<>();
    map.put("accountId", AppConfig.getInstance().getAccountId());
    ApiHelper.newRequestBuilder()
            .setUrl(ApiUrls.getChartByAccountIdUrl())
            .setSecurityParams(map).enqueue(new ObjectHttpCallback<ImSetVO>(ImSetVO.class) {
      @Override
      public void onBodyParsed(ImSetVO body) {
        // The chat id and extension JSON are stored first, then a "nick_chat_id" contact event is
        // posted on the bus so observers can reload.
        AppConfig.getInstance().setImId(body.getChartId());
        AppConfig.getInstance().setImExt(body.getExtJson());

        EaseEvent easeEvent = EaseEvent.create("nick_chat_id", EaseEvent.TYPE.CONTACT);
        LiveDataBus.getInstance().with("nick_chat_id").postValue(easeEvent);

        String nickName = DatabaseManager.getInstance(App.instance()).getCurrentUserNickname();
        // When the server has no extension JSON but a local nickname exists, the nickname and
        // stored gender are uploaded as JSON.
        if (TextUtils.isEmpty(body.getExtJson()) && !TextUtils.isEmpty(nickName)) {
          ImExtJsonVO vo = new ImExtJsonVO();
          vo.setGender(AppConfig.getInstance().getGender());
          vo.setNickName(nickName);
          ApiHelper.updateChatExt(body.getChartId(), JSON.toJSONString(vo), null);
        }
      }
    });

    ApiHelper.fetchVipExtension(new ResultCallback() {
                                  @Override
                                  public void onRequestEnd() {
                                    // Once the VIP extension request ends, the dialog appears only
                                    // if AppConfig says it is due for the main-screen slot.
                                    if (AppConfig.getInstance().shouldShowVipDialog(VIPDialogFragment.MAIN_SHOW_TIME)) {
                                      VIPDialogFragment.show(MainActivity.this.getSupportFragmentManager());
                                    }
                                  }
                                });


    // Extra data is fetched when any of balance address, invited flag or invite code is empty;
    // once all three are stored, the call is skipped.
    if (TextUtils.isEmpty(AppConfig.getInstance().getBalanceAddress()) ||
            TextUtils.isEmpty(AppConfig.getInstance().getIsBeenInvited()) ||
            TextUtils.isEmpty(AppConfig.getInstance().getInviteCode())) {
      ApiHelper.fetchExtra(null);
    }
  }
  private void setClearDataDuration() {
    // The conditions for clearing conversations are decided inside AppUtils; this only triggers
    // the check once per onCreate.
    AppUtils.clearConversationsIfNeeded();
  }
}
