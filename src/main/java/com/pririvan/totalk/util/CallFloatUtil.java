/*
 * Shows a draggable floating bubble over other apps during a call, with a status text or a running
 * elapsed-time counter, and reopens the in-call screen when tapped. A single lazily built instance
 * reads call info from the shared app-level InCallVM. showFloat creates the EasyFloat window
 * tagged TAG, then both showFloat and the library's show callback call refreshCallState. That
 * method picks the text from the call state and, for running calls, queues a one-second handler
 * tick. Each tick adds one second to callDuration and redraws the text; dismissFloat and the
 * dismiss callback cancel the tick and clear the showing flag.
 */
package com.pririvan.totalk.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.view.CallFloatView;
import com.pririvan.totalk.vo.InCallVO;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.permission.PermissionUtils;

import java.lang.ref.WeakReference;

public class CallFloatUtil {
    public static final String TAG = "CallFloatUtil";
    private static final int MSG_TICK = 1;
    private static CallFloatUtil instance;
    private CallFloatView floatView;
    private CallTimerHandler timerHandler;
    /**
     * Elapsed seconds shown in the bubble: recomputed from the call start time on every refresh of
     * a running call, then advanced by one on each tick.
     */
    private long callDuration;
    /**
     * Set true by showFloat and the show callback, false by dismiss, hide and dismissFloat;
     * showFloat returns early while it is true, so at most one window is built per showing period.
     */
    private boolean showing = false;
    InCallVM inCallVM;


    private CallFloatUtil() {
        inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
    }

    /**
     * Built on first call; the constructor fetches the shared InCallVM, so every later call reads
     * the same view model.
     */
    public static CallFloatUtil getInstance() {
        if (instance == null) {
            instance = new CallFloatUtil();
        }
        return instance;
    }

    /**
     * Chat-room calls open ChatRoomInCallActivity and all others open InCallActivity; the bubble
     * is then removed, which also stops the tick.
     */
    private void onFloatViewClick(View v) {
        if (inCallVM.getCallInfo().getValue() != null && inCallVM.getCallInfo().getValue().isChatRoom()) {
            ChatRoomInCallActivity.pendInCallActivity(App.instance());
        } else {
            InCallActivity.pendInCallActivity(App.instance());
        }
        dismissFloat();
    }


    private void requestOverlayPermission(Activity activity) {
        PermissionUtils.requestPermission(activity, CallFloatUtil::onOverlayPermissionResult);
    }

    private void bindClickListener(View view) {
        view.setOnClickListener(this::onFloatViewClick);
    }

    /**
     * Removing the window by tag, cancelling any queued tick and dropping the view and handler
     * lets the next showFloat and refresh start fresh; with nothing shown, it only clears the
     * fields.
     */
    public void dismissFloat() {
        EasyFloat.dismiss(TAG);
        if (timerHandler != null && timerHandler.hasMessages(MSG_TICK)) {
            timerHandler.removeMessages(MSG_TICK);
        }
        showing = false;
        timerHandler = null;
        floatView = null;
    }


    public boolean isShowing() {
        return showing;
    }

    /**
     * With no call info or no view, it dismisses instead; otherwise it sets the text for the state
     * and restyles the bubble as ended, then removes it, for end states.
     */
    public void refreshCallState() {
        InCallVO callInfo = inCallVM.getCallInfo().getValue();
        if (callInfo == null || floatView == null) {
            AppLog.debug(TAG + ",  mCallFloatView == null");
            dismissFloat();
            showing = false;
            return;
        }
        // Reset so that only running states leave a nonzero duration.
        callDuration = 0;
        String callString = "";
        int callState = callInfo.getCallState();
        AppLog.debug(TAG + ", state : " + callState);
        switch (callState) {
            case InCallActivity.STATE_INCOMING:
            case CallState.ROOM_INCOMING:
                callString = App.instance().getString(R.string.waiting);
                break;
            case InCallActivity.STATE_DIAL:
            case InCallActivity.STATE_OUTGOING:
            case InCallActivity.STATE_RINGING:
                callString = App.instance().getString(R.string.call_outgoing);
                break;
            case InCallActivity.STATE_RUNNING:
            case CallState.ROOM_RUNNING:
                // Integer division truncates milliseconds; for example, a start time 65 400 ms ago
                // gives 65, and ticks then count on from 65.
                callDuration = (System.currentTimeMillis() - callInfo.getStartTime()) / 1000;
                callString = DateUtil.formatElapsedTime(callDuration);
                if (timerHandler == null) {
                    timerHandler = new CallTimerHandler(CallFloatUtil.getInstance());
                }
                // Only queued when none is pending, so repeated refreshes never stack two timers.
                if (!timerHandler.hasMessages(MSG_TICK)) {
                    timerHandler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                }
                break;
            default:
                break;
        }


        floatView.setTextView(callString);
        floatView.setRes(R.drawable.vector_float_view_incall);
        floatView.setColor(R.color.colorPrimary);
        // States 6, 8 and 9 end the call
        if (InCallActivity.STATE_ENDED == callState || 6 == callState || InCallActivity.STATE_ERROR == callState) {
            floatView.setColor(R.color.red);
            floatView.setTextView(App.instance().getString(R.string.end));
            floatView.setRes(R.drawable.vector_float_view_call_end);
            dismissFloat();
        }
    }

    /**
     * Returns false when overlay permission is being requested (the result callback does nothing,
     * so the caller must call again) or when there is no call info; returns true if already
     * showing or newly shown.
     */
    public boolean showFloat(Activity activity, boolean checkPermission) {
        AppLog.debug(TAG + ", show activity:" + activity);
        if (checkPermission && !PermissionUtils.checkPermission(App.instance())) {
            PermissionUtils.requestPermission(activity, CallFloatUtil::onOverlayPermissionCheck);
            return false;
        }
        if (inCallVM.getCallInfo().getValue() == null) {
            AppLog.debug(TAG + ", show CallInfo is null");
            showing = false;
            return false;
        }
        if (showing) {
            AppLog.debug(TAG + ", show isShow:" + showing);
            return true;
        }
        // A fresh view per show; the bubble starts at the left edge, half the screen height down,
        // and with RESULT_HORIZONTAL it settles on a horizontal screen side after dragging.
        floatView = new CallFloatView(App.instance());
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        EasyFloat.with(activity.getApplication())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                .setDragEnable(true)
                .setLocation(0, dm.heightPixels / 2)
                .setTag(TAG)
                .setLayout(floatView, this::bindClickListener)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void dismiss() {
                        // Same tick cleanup as dismissFloat, but floatView is kept here.
                        AppLog.debug(TAG + ", show dismiss:");
                        if (timerHandler != null && timerHandler.hasMessages(MSG_TICK)) {
                            timerHandler.removeMessages(MSG_TICK);
                        }
                        timerHandler = null;
                        showing = false;
                    }

                    @Override
                    public void hide(@NonNull View view) {
                        // Leaves the tick and view in place, so a later show callback resumes
                        // through refreshCallState.
                        showing = false;
                        AppLog.debug(TAG + ", hide view:" + view);
                    }

                    @Override
                    public void show(@NonNull View view) {
                        // Refreshing on show brings the text up to date with the current call
                        // state.
                        AppLog.debug(TAG + ", show view:" + view);
                        showing = true;
                        refreshCallState();
                    }

                    @Override
                    public void createdResult(boolean isSuccess, @Nullable String message, @Nullable View view) {
                    }

                    @Override
                    public void dragEnd(@NonNull View view) {
                        // The background follows the side the bubble rests on: x of 10 px or less
                        // (for example 0) gives corners_right, and any larger x gives
                        // corners_left.
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        int res = R.drawable.corners_left;
                        if (location[0] <= 10) {
                            res = R.drawable.corners_right;
                        }
                        view.findViewById(R.id.linear).setBackgroundResource(res);
                    }

                    @Override
                    public void touchEvent(@NonNull View view, @NonNull MotionEvent event) {
                    }

                    @Override
                    public void drag(@NonNull View view, @NonNull MotionEvent event) {
                        // Gray while the finger is dragging; dragEnd restores a side-specific
                        // shape.
                        view.findViewById(R.id.linear).setBackgroundResource(R.drawable.corners_gray);
                    }
                })
                .show();
        // Marked and refreshed immediately rather than waiting for the show callback, so a second
        // showFloat right after returns early.
        showing = true;
        refreshCallState();
        return true;
    }

    private static void onOverlayPermissionCheck(boolean result) {
        // result true if the overlay permission applied, false otherwise
    }

    private static void onOverlayPermissionResult(boolean result) {
        // result true if the overlay permission applied, false otherwise
    }

    //避免内存泄漏
    private static class CallTimerHandler extends Handler {

        /**
         * Handler's no-argument constructor binds to the Looper of the thread that creates it, so
         * refreshCallState must run on a Looper thread when it first builds this handler.
         */
        private WeakReference<CallFloatUtil> ownerRef;

        CallTimerHandler(CallFloatUtil owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returning without re-queuing ends the tick chain once the owner is gone.
            if (ownerRef == null) {
                return;
            }

            CallFloatUtil owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TICK:
                    // Reads floatView directly, so this relies on the view existing while a tick
                    // is queued, which dismissFloat keeps true by cancelling ticks before clearing
                    // the view.
                    owner.callDuration++;
                    owner.floatView.setTextView(DateUtil.formatElapsedTime(owner.callDuration));
                    // Clearing any pending tick before re-queuing keeps exactly one tick in the
                    // queue.
                    if (hasMessages(MSG_TICK)) {
                        removeMessages(MSG_TICK);
                    }
                    sendEmptyMessageDelayed(MSG_TICK, 1000L);
                    break;
            }
        }
    }

}
