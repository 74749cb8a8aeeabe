/*
 * Keeps one process-wide MediaPlayer that plays voice message addresses on the voice-call stream.
 * play records the message id and a completion listener, prepares the stream asynchronously, and
 * then calls the caller's prepared listener before starting. When playback ends, stop notifies the
 * recorded listener, and then the id and listener are cleared. Rows read isPlaying and
 * getCurrentPlayingId to redraw the animation of the message that is playing.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class EaseChatRowHttpVoicePlayer {

  private MediaPlayer mediaPlayer;
  @SuppressLint("StaticFieldLeak")
  private static EaseChatRowHttpVoicePlayer instance;
  private boolean sIsPrepareIng = false;
  private String playingId;
  private boolean sIsPrepareEnd = false;

  private final Context baseContext;
  private AudioManager audioManager;

  private MediaPlayer.OnCompletionListener onCompletionListener;

  private static final String TAG = "EaseChatRowHttpVoicePlayer";

  private EaseChatRowHttpVoicePlayer(Context context) {
    // The application context is kept, so the singleton does not hold on to an activity.
    baseContext = context.getApplicationContext();
    audioManager = (AudioManager) baseContext.getSystemService(Context.AUDIO_SERVICE);
    mediaPlayer = new MediaPlayer();
  }

  /**
   * Double-checked creation means only the first caller's context is used, and later ones are
   * ignored.
   */
  public static EaseChatRowHttpVoicePlayer getInstance(Context appContext) {
    if(instance == null){
      synchronized (EaseChatRowHttpVoicePlayer.class){
        if(instance == null){
          instance = new EaseChatRowHttpVoicePlayer(appContext);
        }
      }
    }
    return instance;
  }

  /**
   * This rewinds and restarts the current source, so it needs a player that has already been
   * prepared.
   */
  public void audioRestart(){
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    mediaPlayer.seekTo(0);
    mediaPlayer.start();
  }

  public String getCurrentPlayingId(){
    return playingId;
  }

  public MediaPlayer getPlayer(){
    return mediaPlayer;
  }

  public boolean isPlaying(){
    return mediaPlayer.isPlaying();
  }

  public void play(EMMessage message, MediaPlayer.OnPreparedListener listener, MediaPlayer.OnCompletionListener completionListener) {
    try {
      EMTextMessageBody body = (EMTextMessageBody) message.getBody();
      String urlStr = body.getMessage();
      playingId = message.getMsgId();
      // The previous message's listener is replaced before the reset, so it is not told that its
      // playback was cut off.
      onCompletionListener = completionListener;
      mediaPlayer.reset();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      mediaPlayer.setDataSource(baseContext, Uri.parse(urlStr));
      mediaPlayer.setOnPreparedListener(mediaplayer -> {
        Log.d("tt",""+TAG+" OnPrepared");
        listener.onPrepared(mediaplayer);
        mediaPlayer.start();
      });
      mediaPlayer.setOnCompletionListener(mediaplayer -> {
        Log.d("tt",""+TAG+" OnCompletion");
        // stop calls the recorded completion listener, and only after that are the id and listener
        // cleared.
        stop();
        playingId = null;
        onCompletionListener = null;
      });
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      Log.d("tt",""+TAG+" e: "+e);
      // On failure the id is cleared only if it still belongs to this message, and the caller's
      // listener is called directly as if playback had finished.
      if (message.getMsgId().equals(playingId)) {
        playingId = null;
        onCompletionListener = null;
      }
      if (completionListener != null) {
        completionListener.onCompletion(mediaPlayer);
      }
    }
  }

  /**
   * stop then reset returns the player to the idle state. The listener is notified, but playingId
   * stays set, so callers outside the completion path must clear it themselves.
   */
  public void stop() {
    mediaPlayer.stop();
    mediaPlayer.reset();
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mediaPlayer);
    }
  }

}
