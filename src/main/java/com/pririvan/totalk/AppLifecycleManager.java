/*
 * Watches every activity through ActivityLifecycleCallbacks and uses the count of started
 * activities to detect the app moving between foreground and background. A static stack holds
 * activities in creation order; it is updated on create and destroy and backs the lookup,
 * top-activity and bulk-finish helpers. On a return to the foreground it stops background
 * services, restores purchases and fetches unacknowledged messages. It then either relaunches
 * through LauncherActivity or offers the app open ad through EmptyActivity. On going to the
 * background it records the time and, during a running call, moves the call into a floating window
 * and a notification.
 */
package com.pririvan.totalk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.billing.BillingManager;
import com.pririvan.totalk.business.MessageTaskExecutor;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.ad.NativeAdActivity;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallFloatUtil;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.google.android.gms.ads.AdActivity;
import com.safedk.android.utils.Logger;

import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;

public class AppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Ordered by creation, not by focus: the last element is the most recently created activity
     * not yet removed, which is what getTopActivity returns.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    /**
     * Rises on each start and falls on each stop; a change from 0 to 1 marks a return to the
     * foreground, and a drop back to 0 marks going to the background.
     */
    private int startedActivityCount;
    /**
     * startCount, stopCount, resumeCount and pauseCount only ever increase; they feed the
     * hasUnmatched checks, and startCount also tells the first start apart from later ones.
     */
    private int stopCount;
    private int resumeCount;
    private int startCount;
    private int pauseCount;

    /**
     * Shared view model whose call info is non-null while a call exists; it is read on both the
     * foreground and background transitions.
     */
    InCallVM inCallViewModel;


    /**
     * Posts the account id to the no-ack message endpoint and passes the raw response body to
     * MessageTaskExecutor; only onSuccess is overridden.
     */
    private void fetchNoAckMessages() {
        AppUtils.logAccountEvent("fetch_no_ack_msg");

        String accountId = AppConfig.getInstance().getAccountId();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", accountId);
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchNoAckMsgUrl())
                .setSecurityParams(params);

        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String respBody) {
                MessageTaskExecutor.handleMessageBody(respBody);
            }
        });
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class SingletonHolder {
        static final AppLifecycleManager INSTANCE = new AppLifecycleManager();
    }

    public static AppLifecycleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * App.instance() and its view model provider must exist before the first getInstance call.
     */
    private AppLifecycleManager() {
        inCallViewModel = App.instance().getAppViewModelProvider().get(InCallVM.class);

    }

    /**
     * Matches the exact class, so subclasses are not found; returns the oldest matching activity,
     * or null.
     */
    public Activity findActivity(Class<?> clazz) {
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(clazz)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 结束除MainActivity以外的所有Activity  → MainActivity.goToCallLogFragment()
     */
    public void finishActivitiesToCallLog() {
        // Does nothing without an available account; otherwise it walks the whole stack, switching
        // MainActivity to its call log and finishing every other activity, including those above
        // it, with iterator removal keeping the stack consistent.
        Iterator<Activity> iterator = activityStack.iterator();
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        while (iterator.hasNext()) {
            Activity a = iterator.next();
            if (a instanceof MainActivity) {
                ((MainActivity) a).goToCallLogFragment();
            } else {
                a.finish();
                iterator.remove();
            }
        }
    }

    /**
     * Same sweep as finishActivitiesToCallLog, except that MainActivity switches through
     * goToFreePtFragment.
     */
    public void finishActivitiesToFreePt() {
        Iterator<Activity> iterator = activityStack.iterator();
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        while (iterator.hasNext()) {
            Activity a = iterator.next();
            if (a instanceof MainActivity) {
                ((MainActivity) a).goToFreePtFragment();
            } else {
                a.finish();
                iterator.remove();
            }
        }
    }

    /**
     * 结束除MainActivity（未登录时为LoginActivity）以外的所有Activity
     */
    public void finishActivitiesExceptHome() {
        Iterator<Activity> iterator = activityStack.iterator();
        boolean isAccountAvailable = AppConfig.getInstance().isAccountAvailable();
        while (iterator.hasNext()) {
            Activity a = iterator.next();
            // Which activity survives depends on login: LoginActivity when the account is
            // unavailable, MainActivity otherwise; every other activity, including a MainActivity
            // when logged out, is finished.
            if (!isAccountAvailable) {
                if (a instanceof LoginActivity) {
                    continue;
                }
            } else {
                if (a instanceof MainActivity) {
                    continue;
                }
            }
            a.finish();
            iterator.remove();
        }
    }

    /**
     * 结束所有指定类名的 Activity
     */
    public void finishActivitiesOfClass(Class<?> clazz) {
        Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity a = iterator.next();
            // Exact class match as in findActivity; every instance is finished and removed, not
            // just the first.
            if (a.getClass().equals(clazz)) {
                a.finish();
                iterator.remove();
            }
        }
    }


    /**
     * 结束所有Activity
     */
    public void finishAllActivities() {
        Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity a = iterator.next();
            a.finish();
            iterator.remove();
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Added at creation, so an activity is in the stack before its start callback runs.
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startCount++;
        startedActivityCount++;
        // Runs only on the change from no started activity to one, and only with an available
        // account.
        if (startedActivityCount == 1 && AppConfig.getInstance().isAccountAvailable()) {
            CallManager.getInstance().stopPreCallService();
            CallManager.getInstance().stopMissedCallService();
            CallManager.getInstance().stopMsgService();
            CallManager.getInstance().stopServerlessService();
            // The foreground service is kept while a call exists.
            if (inCallViewModel.getCallInfo().getValue() == null) {
                CallManager.getInstance().stopForegroundService();
            }
            BillingManager.getInstance().restorePurchases();

            // Delayed by 2,000 ms after the return to the foreground.
            TkMobUtils.runDelayed(this::fetchNoAckMessages, 2000);

            // startCount equals 1 only on the first start since the process began, so a cold
            // launch skips the rest; later returns to the foreground run it.
            if (startCount != 1) {
                AppUtils.clearConversationsIfNeeded();

                int activitySatckSize = AppLifecycleManager.getInstance().getActivityStack().size();
                // True only when the stack holds exactly one activity and an in-call screen is
                // present; for example, a stack of just InCallActivity avoids a relaunch, while a
                // lone activity of another kind with no MainActivity starts LauncherActivity and
                // skips the ad.
                boolean isInCallActivityAlive = ((activitySatckSize == 1 &&
                        AppLifecycleManager.getInstance().findActivity(InCallActivity.class) != null)
                        || (activitySatckSize == 1 && AppLifecycleManager.getInstance().findActivity(ChatRoomInCallActivity.class) != null));
                if (!(isInCallActivityAlive) &&
                        AppLifecycleManager.getInstance().findActivity(MainActivity.class) == null) {
                    safeStartActivity(activity, new Intent(activity, LauncherActivity.class));
                    return;
                }

                LocalNativeAdManager.resetAndRequest();

                ClipboardAssistance.checkClipboardOnStart(activity);

                MainActivity mainActivity = (MainActivity) AppLifecycleManager.getInstance().findActivity(MainActivity.class);
                if (mainActivity != null) {
                    mainActivity.cancelCallNotification();
                }

                // show app open ad
                AdApplication appOpenAdApp = (AdApplication) activity.getApplication();
                // With no fresh ad held, a load is started and nothing is shown on this return;
                // the ad waits for the next one.
                if (!appOpenAdApp.isAdAvailable()) {
                    appOpenAdApp.loadAppOpen();
                    AppLogger.debug("======>>>>>> onMoveToForeground appOpenAd not available, load ");
                } else {
                    // Showing also needs no ad on screen, a non-VIP account, no call, no
                    // AdActivity on top, and an entering activity that is not the launcher, chat,
                    // native ad or in-call screen, nor a MainActivity whose mLastFgIndex is 2.
                    if (
                            !appOpenAdApp.isShowing() &&
                                    AppConfig.getInstance().isAccountAvailable() &&
                                    !AppConfig.getInstance().isVip() &&
                                    inCallViewModel.getCallInfo().getValue() == null &&
                                    (!(activity instanceof LauncherActivity)) &&
                                    (!(activity instanceof ChatActivity)) &&
                                    (!(activity instanceof NativeAdActivity)) &&
                                    (!(AppLifecycleManager.getInstance().getTopActivity() instanceof AdActivity)) &&
                                    (!(activity instanceof MainActivity) || (activity instanceof MainActivity && MainActivity.mLastFgIndex != 2)) &&
                                    (!(activity instanceof InCallActivity))
                    ) {
                        // Old EmptyActivity instances are finished first, and the new one starts
                        // after 30 ms.
                        AppLifecycleManager.getInstance().finishActivitiesOfClass(EmptyActivity.class);
                        AppLogger.debug("======>>>>>> onMoveToForeground will show EmptyActivity");
                        TkMobUtils.runDelayed(AppLifecycleManager::showEmptyActivity, 30);
                    }
                }
            }
        }
    }

    private static void showEmptyActivity() {
        AppLogger.debug("======>>>>>> onMoveToForeground show EmptyActivity");
        EmptyActivity.start(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumeCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pauseCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopCount++;
        // Reaching zero means no activity remains started, so the app has gone to the background.
        startedActivityCount--;
        if (startedActivityCount == 0) {
            AppLogger.debug("======>>>>>> onActivityStopped, activity: " + activity);
            // The moment of going to the background is stored as the app open time.
            AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis());
            MainActivity mainActivity = (MainActivity) findActivity(MainActivity.class);
            if (mainActivity != null) {
                // Only a running call, either one-to-one or a room, is moved out of its activity.
                if (inCallViewModel.getCallInfo().getValue() != null && (inCallViewModel.getCallInfo().getValue().getCallState() == InCallActivity.STATE_RUNNING || inCallViewModel.getCallInfo().getValue().getCallState() == CallState.ROOM_RUNNING)) {
                    InCallActivity inCallActivity = (InCallActivity) findActivity(InCallActivity.class);
                    // The in-call screen is finished only when the overlay check passes and showFloat returns
                    // true, so the call stays visible in one form.
                    if (com.lzf.easyfloat.permission.PermissionUtils.checkPermission(App.instance())) {
                        if (CallFloatUtil.getInstance().showFloat(activity, false)) {
                            if (inCallActivity != null) {
                                AppLogger.debug("======>>>>>> onActivityStopped, CallFloatUtil show ");
                                inCallActivity.finish();
                            }
                        }
                    }

                    // Same sequence for the conference call screen; showFloat may run a second time
                    // here.
                    ChatRoomInCallActivity chatRoomInCallActivity = (ChatRoomInCallActivity) findActivity(ChatRoomInCallActivity.class);
                    if (com.lzf.easyfloat.permission.PermissionUtils.checkPermission(App.instance())) {
                        if (CallFloatUtil.getInstance().showFloat(activity, false)) {
                            if (chatRoomInCallActivity != null) {
                                AppLogger.debug("======>>>>>> onActivityStopped, CallFloatUtil show ");
                                chatRoomInCallActivity.finish();
                            }
                        }
                    }

                    // The notification title is the conference label for a room call and the
                    // caller's display name otherwise.
                    mainActivity.showCallNotification(inCallViewModel.getCallInfo().getValue() != null && inCallViewModel.getCallInfo().getValue().isChatRoom() ? activity.getString(R.string.conference) : inCallViewModel.getCallInfo().getValue().getDisPlayName(), App.instance().getString(R.string.call_running));
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLogger.debug("======>>>>>> onActivityStopped, onActivityDestroyed: " + activity);
        // Removing here keeps only live activities in the stack; the finish helpers remove entries
        // earlier so they are not visited again.
        activityStack.remove(activity);
    }

    // 返回true，表示有Activity已经恢复，但是代码执行过慢，还没来得及执行它的onPause()
    public boolean hasUnmatchedResume() {
        return resumeCount > pauseCount;
    }

    /**
     * Package-private counterpart of hasUnmatchedResume, comparing starts with stops.
     */
    boolean hasUnmatchedStart() {
        return startCount > stopCount;
    }

    // 获取 Activity 堆栈
    public Stack<Activity> getActivityStack() {
        // Returns the live static stack, so callers read and can change the same instance.
        return activityStack;
    }

    public Activity getTopActivity() {
        // An empty stack gives null, so callers must handle having no activity.
        if (activityStack.size() == 0) {
            return null;
        }
        return activityStack.get(activityStack.size() - 1);
    }

    // 记录日志后启动 Activity，intent 为空时忽略
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
