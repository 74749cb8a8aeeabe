/*
 * Runs a full-screen video ad inside a host activity by reacting to its lifecycle callbacks.
 * onCreate builds a VastVideoPlayer, stores it on the controller and sets the ad layout. onStart
 * then waits 200 ms, puts that player into the layout's container and starts it. Later callbacks
 * pause, resume or destroy the same player through the controller. onCreate must therefore run
 * before onStart, or onStart finds no player and finishes the activity.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.AdEvent;
import com.briletix.adfalcon.android.sdk.ActivityLifecycleListener;
import com.briletix.adfalcon.android.sdk.AdLogger;
import com.briletix.adfalcon.android.sdk.R;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.player.VastVideoPlayer;

class VastActivityHandler implements ActivityLifecycleListener {

    /**
     * Holds the player and the VAST response. Every callback checks it for null before use.
     */
    private  RewardedVideoAdController controller;
    /**
     * Set in onCreate and read later by onStart's delayed task, so it must be assigned before that
     * task runs.
     */
    private Activity activity;

    VastActivityHandler(RewardedVideoAdController controller1) {
        setController(controller1);
    }

    private  RewardedVideoAdController getController() {
        return controller;
    }

    private void setController( RewardedVideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onConfigure(Bundle bundle, Activity activity, Window window, Intent intent) {
    }

    @Override
    public void onCreate(Bundle bundle, Activity activity, Window window, Intent intent) {
        this.setActivity(activity);
            // Makes the hardware volume keys change the media stream while the ad is on screen.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        // With no controller, no player is created, and the next onStart finishes the activity.
        if (getController() != null) {

            try {
                VastVideoPlayer playerView = new VastVideoPlayer(activity);
                // Storing the player on the controller is how the pause, resume and destroy
                // callbacks reach it later.
                getController().setVastPlayer(playerView);

                getController().getVastPlayer().setVastActivity(getActivity());
                // This layout must contain vast_container_layout, which onStart looks up to attach
                // the player.
                activity.setContentView(R.layout.activity_adfvast);


            } catch (Exception e) {
                // The exception is only printed. The keep-screen-on flag below is still applied.
                e.printStackTrace();
            }

        }
        // Keeps the display awake for the length of playback.
        window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {

    }


    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

        try {

            // Nothing to play, so the activity is closed rather than left blank.
            if (getController() == null || getController().getVastPlayer() == null) {
                getActivity().finish();
                return;
            }
            // The Handler binds to the calling thread's looper, so the delayed task runs on the
            // same thread as onStart.
            Handler handler = new Handler();
            // attach the player once the content view has been laid out
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {

                        RelativeLayout playerContainer = getActivity().findViewById(R.id.vast_container_layout);
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        playerContainer.addView(getController().getVastPlayer(), params);

                        // Loads and starts playback only while the player reports status NONE, so
                        // a player already past that state is not loaded again.
                        if (getController().getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.NONE) {
                            getController().getVastPlayer().loadVastResponse(getController().getVastResponse());
                            getController().getVastPlayer().playCurrentScene();
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }

            }, 200);

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onPause() {

        try {

            if ((getController() != null) && (getController().getVastPlayer() != null)) {
                // Forwards the pause to the player; any error is logged and swallowed.
                getController().getVastPlayer().pause2();
            }
        } catch (Exception e) {
            AdLogger.error("ADFActivity->onPause->" + e.toString());
        }
    }

    @Override
    public void onResume() {
        try {
            if ((getController() != null) && (getController().getVastPlayer() != null)) {
                getController().getVastPlayer().resume();
            }

        } catch (Exception e) {

            AdLogger.error("ADFActivity->onPause->" + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        try {

            // Lets the player release its resources when the activity is torn down.
            if ((getController() != null) && (getController().getVastPlayer() != null)) {
                getController().getVastPlayer().destroy();
            }

        } catch (Exception e) {
            AdLogger.error("ADFActivity->onDestroy->" + e.toString());
        }
    }


    @Override
    public void onRestart() {


    }

    @Override
    public void onAdEvent(AdEvent event) {

    }


}
