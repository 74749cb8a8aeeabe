/*
 * Renders voice messages whose text body is a web address of an audio file. The duration is not in
 * the message at first, so the row prepares the address on its own MediaPlayer to measure it. It
 * stores whole seconds in the em_is_http_voice_duration attribute and updates the message, and
 * setView then draws the length label, its padding and the unread mark. Rows can be rebound to
 * another message while preparation runs, so the callbacks keep the message being measured and
 * either draw it or set up the message now bound. setView checks the shared
 * EaseChatRowHttpVoicePlayer to resume the animation for the message it is playing.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.EaseVoiceLengthUtils;
import com.hyphenate.util.EMLog;

public class EaseChatRowHttpVoice extends EaseChatRowFile implements MediaPlayer.OnPreparedListener {

  private ImageView voiceImageView;
  private TextView voiceLengthView;
  private ImageView readStatusView;
  private AnimationDrawable voiceAnimation;
  private ImageView mSmsIcon;
  protected SpinKitView spinKitView;
  private  MediaPlayer mediaPlayer;
  /**
   * This is true from prepareAsync until the prepared or error callback runs, and it stops a
   * second preparation from starting on the same player.
   */
  private boolean sIsPrepareIng = false;
  private View conentView;
  private static final String TAG = EaseChatRowHttpVoice.class.getSimpleName();

  public EaseChatRowHttpVoice(Context context, boolean isSender) {
    super(context, isSender);
  }

  @Override
  protected void onInflateView() {
    inflater.inflate(!showSenderType ? R.layout.ease_row_received_http_voice : R.layout.ease_row_sent_voice, this);
  }

  @Override
  protected void onFindViewById() {
    voiceImageView = (ImageView) findViewById(R.id.iv_voice);
    voiceLengthView = (TextView) findViewById(R.id.tv_length);
    readStatusView = (ImageView) findViewById(R.id.iv_unread_voice);
    spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
    conentView = findViewById(R.id.content_view);
    mSmsIcon = findViewById(R.id.sms_icon_image);
    // The player is created with the row, released once it is no longer needed and created again
    // when a duration has to be measured. Each lookup also clears the preparing flag.
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
    }
    sIsPrepareIng = false;
    // onSetUpView replaces this listener with its own before each measurement.
    mediaPlayer.setOnPreparedListener(this);
  }

  @Override
  protected void onSetUpView() {
    if (mSmsIcon != null) {
      if (message.getBooleanAttribute("em_sms_type",false)) {
        EaseUserUtils.setMyPhoneNumberIcon(mSmsIcon, message);
      }else {
        mSmsIcon.setVisibility(GONE);
      }
    }
    EMTextMessageBody body = (EMTextMessageBody) message.getBody();
    String urlStr = body.getMessage();
    int voiceDuration = message.getIntAttribute("em_is_http_voice_duration", 0);
    // The spinner stays in place of the content until a duration is known.
    spinKitView.setVisibility(View.VISIBLE);
    conentView.setVisibility(View.GONE);
    Log.d("tt",""+TAG+" onSetUpView duration: "+voiceDuration);
    // A duration of zero or less counts as not yet measured. An error stores nothing, so the next
    // bind tries to measure again.
    if (voiceDuration <= 0){
      // While an earlier message is still being measured, this bind keeps the spinner. When that
      // measurement ends, its callback sees a different message id and calls onSetUpView, which
      // then measures this message.
      if (!sIsPrepareIng) {
        try {
          if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
          }
          // reset puts the player back into the idle state, so setDataSource is allowed even if
          // the player was used before.
          mediaPlayer.reset();
          mediaPlayer.setDataSource(context, Uri.parse(urlStr));
          // The message is captured now because the field may point to another message by the time
          // the callback runs.
          final EMMessage preparingMessage = message;
          // prepare the remote file once to learn its duration and cache it on the message
          mediaPlayer.setOnPreparedListener(mediap -> {
            Log.d("tt","" + TAG + " is OnPrepared success: " + mediap.getDuration());
            // getDuration gives milliseconds, and integer division keeps whole seconds, so 4700 ms
            // becomes 4.
            int duration = mediap.getDuration() / 1000;
            mediap.release();
            // Clearing the field makes the next measurement create a fresh player.
            mediaPlayer = null;
            sIsPrepareIng = false;
            preparingMessage.setAttribute("em_is_http_voice_duration",duration);
            EMClient.getInstance().chatManager().updateMessage(preparingMessage);
            if (preparingMessage.getMsgId().equals(message.getMsgId())) {
              spinKitView.setVisibility(View.GONE);
              conentView.setVisibility(View.VISIBLE);
              setView(duration);
            } else {
              onSetUpView();
            }
          });
          // Returning true marks the error as handled, so MediaPlayer does not go on to call a
          // completion listener.
          mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mp.release();
            mediaPlayer = null;
            sIsPrepareIng = false;
            if (preparingMessage.getMsgId().equals(message.getMsgId())) {
              spinKitView.setVisibility(View.GONE);
              conentView.setVisibility(View.VISIBLE);
              setView(0);
            } else {
              onSetUpView();
            }
            return true;
          });
          // The flag is set before prepareAsync so that a rebind during preparation skips the
          // start of a second one.
          sIsPrepareIng = true;
          mediaPlayer.prepareAsync();
        } catch (Exception e) {
          // Exceptions are only logged, and the spinner stays visible.
          Log.d("tt",""+ TAG + " Exception: " + e);

        }
      }
    }else {
      // When the duration is known, the measuring player is released. This does not happen while a
      // preparation is running, because its callbacks release the player themselves.
      if (!sIsPrepareIng && mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
      spinKitView.setVisibility(View.GONE);
      conentView.setVisibility(View.VISIBLE);
      setView(voiceDuration);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    setView(mediaPlayer.getDuration());
    Log.d("tt",""+ TAG + " duration: "+ mediaPlayer.getDuration());
  }

  /**
   * Positive durations are shown as seconds followed by a double quote, so 12 becomes 12". Zero or
   * less hides the label. The label is padded by a length from EaseVoiceLengthUtils on the left
   * for received rows and on the right for sent rows.
   */
  private void setView(int duration) {
    Log.d("tt","" + TAG + " setView: "+duration);
    int len = 0;
    if (duration > 0) {
      len = EaseVoiceLengthUtils.getVoiceLength(getContext(), duration);
      voiceLengthView.setText(duration + "\"");
      voiceLengthView.setVisibility(View.VISIBLE);
    } else {
      voiceLengthView.setVisibility(View.INVISIBLE);
    }
    if (!showSenderType) {
      voiceImageView.setImageResource(R.drawable.ease_chatfrom_voice_playing);
      voiceLengthView.setPadding(len, 0, 0, 0);
    } else {
      voiceImageView.setImageResource(R.drawable.ease_chatto_voice_playing);
      voiceLengthView.setPadding(0, 0, len, 0);
    }

    if (message.direct() == EMMessage.Direct.RECEIVE) {
      if (readStatusView != null) {
        if (message.isListened()) {
          // hide the unread icon
          readStatusView.setVisibility(View.INVISIBLE);
        } else {
          readStatusView.setVisibility(View.VISIBLE);
        }
      }
      EMLog.i(TAG, "it is receive msg");

      // A rebound row restarts the animation if the shared player is playing this very message.
      if (EaseChatRowHttpVoicePlayer.getInstance(context).isPlaying() && message.getMsgId().equals(
              EaseChatRowHttpVoicePlayer.getInstance(context).getCurrentPlayingId())) {
        startVoicePlayAnimation();
      }

    }
  }

  @Override
  protected void onViewUpdate(EMMessage msg) {
    super.onViewUpdate(msg);
    // Sent messages, and a voice that is a web address (a text body), have no download state to
    // show.
    if (message.direct() == EMMessage.Direct.SEND || !(msg.getBody() instanceof EMVoiceMessageBody)) {
      return;
    }
    EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) msg.getBody();
    EMFileMessageBody.EMDownloadStatus downloadStatus = voiceBody.downloadStatus();
    // The progress bar is visible only while the voice file is downloading or pending.
    if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING || downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Null is checked here because the layout may have no progress bar.
   */
  public void setProgressVi(int visibility) {
    if (progressBar != null) {
      progressBar.setVisibility(visibility);
    }
  }

  public void startVoicePlayAnimation() {
    if (message.direct() == EMMessage.Direct.RECEIVE) {
      // The resource is an animation list, so getDrawable can be cast to AnimationDrawable and
      // started.
      voiceImageView.setImageResource(R.anim.voice_from_icon);
    } else {
      voiceImageView.setImageResource(R.anim.voice_to_icon);
    }
    voiceAnimation = (AnimationDrawable) voiceImageView.getDrawable();
    voiceAnimation.start();

    if (message.direct() == EMMessage.Direct.RECEIVE) {
      // Starting playback of a received voice hides its unread mark.
      readStatusView.setVisibility(View.INVISIBLE);
    }
  }

  public void stopVoicePlayAnimation() {
    if (voiceAnimation != null) {
      voiceAnimation.stop();
    }

    // The row goes back to the static icon that matches its direction.
    if (message.direct() == EMMessage.Direct.RECEIVE) {
      voiceImageView.setImageResource(R.drawable.ease_chatfrom_voice_playing);
    } else {
      voiceImageView.setImageResource(R.drawable.ease_chatto_voice_playing);
    }

  }

}
