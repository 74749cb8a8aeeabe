/*
 * Wraps a MediaPlayer for one file and reports to a Handler: MSG_PREPARED with the duration,
 * MSG_PROGRESS with the position every 100 ms, then MSG_COMPLETE or MSG_ERROR. The constructor
 * starts asynchronous preparation, and play and seekTo act only after onPrepared sets prepared.
 * The timer task and release both lock the instance, so a progress read cannot overlap teardown.
 * release stops playback, drops pending handler messages, restores audio routing and nulls the
 * player and handler.
 */
package com.pririvan.totalk.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.pririvan.totalk.util.AudioUtils;
import com.pririvan.totalk.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnCompletionListener,
										MediaPlayer.OnPreparedListener,
										MediaPlayer.OnErrorListener,
										MediaPlayer.OnSeekCompleteListener{
	public final static int MSG_COMPLETE = 0;
	public final static int MSG_PROGRESS = 1;
	public final static int MSG_ERROR = -28;
	public final static int MSG_PREPARED = 2;

	private MediaPlayer mediaPlayer;
	private Timer progressTimer;
	private Handler handler;
	/**
	 * While true, the timer keeps running but sends no progress messages.
	 */
	private boolean cancelled = false;
	// True from onPrepared until an error: only then may the player start, seek or stop.
	private boolean prepared = false;

	public AudioPlayer(Context context, String filePath, Handler handler){
		this.handler = handler;
		try{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);

			mediaPlayer.setDataSource(filePath);
			// Preparation is asynchronous, so playback can start once onPrepared has sent
			// MSG_PREPARED with the duration. Setup failures are logged and reported as MSG_ERROR, not rethrown.
			mediaPlayer.prepareAsync();

		}catch(Exception e){
			AppLog.error("AudioPlayer, AudioPlayer e: " + e);
			if(handler != null){
				Message msg = new Message();
				msg.what = MSG_ERROR;
				handler.sendMessage(msg);
			}
		}

	}


    // Reports the playback position to the handler every 100 ms while playing.
    private void startProgressTimer(){
    	// Only one timer exists at a time; release clears it so a later call can create another.
    	if(progressTimer == null){
    		progressTimer = new Timer();

    		TimerTask taskTimer = new TimerTask(){
				@Override
				public void run() {
					synchronized(AudioPlayer.this){
					if(mediaPlayer != null
							&& mediaPlayer.isPlaying()
							&& !cancelled){

						Message msg = new Message();
						msg.obj = mediaPlayer.getCurrentPosition();
						msg.what = MSG_PROGRESS;

						// An uptime of 0 puts the message at the front of the handler's queue.
						handler.sendMessageAtTime(msg, 0);

					}
					}
				}

    		};

    		// Runs at once, then every 100 ms on the timer's own thread.
    		progressTimer.schedule(taskTimer, 0, 100);
    	}
	}
    
    public synchronized void release(){
    	if(progressTimer != null){
    		progressTimer.cancel();
    	}

    	if(mediaPlayer != null){
    		// stop is skipped before preparation or after an error, states in which MediaPlayer
    		// rejects it.
    		if(prepared){
    			mediaPlayer.stop();
    		}
    		mediaPlayer.release();
    	}

    	if(handler != null){
    		// A null token removes every pending message and callback on this handler, including
    		// ones the caller posted.
    		handler.removeCallbacksAndMessages(null);
    	}

		AudioUtils.abandonAudioFocus();
		AudioUtils.changeToNormal();

    	progressTimer = null;
    	mediaPlayer = null;
    	handler = null;
	}

	public boolean isPlaying(){
		if(mediaPlayer == null){
			return false;
		}
		return mediaPlayer.isPlaying();
	}

	public long getDuration(){
    	return mediaPlayer.getDuration();
	}

    public void pause(){
		if(mediaPlayer != null){
			mediaPlayer.pause();
		}
	}

    public void play(){
		if(mediaPlayer != null && prepared){
			AudioUtils.requestAudioFocus();
			AudioUtils.changeToSpeaker();
			mediaPlayer.start();
		}

		// The timer starts even when not prepared; its task sends nothing until the player is
		// playing.
		startProgressTimer();
	}

	public void seekTo(int time){
		if(mediaPlayer != null && prepared){
			mediaPlayer.seekTo(time);
			// Seeking also resumes playback, so this acts as play-from-position.
			mediaPlayer.start();
		}
	}

	public void setCancelled(boolean isCancel){
    	cancelled = isCancel;

		// startProgressTimer does nothing if a timer already runs, so this only recreates one that
		// release removed.
		if(cancelled == false){
			startProgressTimer();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AppLog.debug("AudioPlayer, onCompletion");

		if(handler != null){
			Message msg = new Message();
			msg.what = MSG_COMPLETE;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppLog.debug("AudioPlayer, onError: " + what);
		// Clearing the flag blocks play, seekTo and the stop in release.
		prepared = false;

		if(handler != null){
			Message msg = new Message();
			msg.what = MSG_ERROR;
			handler.sendMessageAtTime(msg, 0);
		}

		// Returning false makes MediaPlayer also call onCompletion, so the handler receives
		// MSG_ERROR and then MSG_COMPLETE.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		AppLog.debug("AudioPlayer, onPrepared: " + mp.getDuration());
		prepared = true;
		if(handler != null){
			Message msg = new Message();
			// The duration in milliseconds travels boxed as an Integer in obj.
			msg.obj = mp.getDuration();
			msg.what = MSG_PREPARED;
			handler.sendMessageAtTime(msg, 0);
		}
	}


	@Override
	public void onSeekComplete(MediaPlayer mp) {
		AppLog.debug("AudioPlayer, onSeekComplete: ");
	}
	
}
