/*
 * Renders a chat row whose text body holds a web address of a video, shown as a still frame with a
 * play control. Setup clears the bubble background, sets the SMS icon, draws a placeholder at the
 * maximum image size and shows the spinner while the video layout is hidden. With known width and
 * height attributes, EaseImageUtils.showVideo draws the frame and receives the layout to reveal.
 * Otherwise Glide decodes the first frame to learn the size, which is saved on the message for
 * later binds. onMessageSuccess repeats the display.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.ybq.android.spinkit.SpinKitView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;

public class EaseChatHttpRowVideo extends EaseChatRowFile {

  private EaseImageView imageView;
  private RelativeLayout mVideoLayout;
  private ImageView playView;
  protected SpinKitView spinKitView;
  private ImageView mSmsIcon;
  private static final String TAG = EaseChatHttpRowVideo.class.getSimpleName();

  public EaseChatHttpRowVideo(Context context, EMMessage message, int position,
      Object adapter) {
    super(context, message, position, adapter);
  }

  public EaseChatHttpRowVideo(Context context, boolean isSender) {
    super(context, isSender);
  }

  @Override
  protected void onInflateView() {
    // Received messages use the web-video layout, and sent ones use the ordinary sent video
    // layout.
    inflater.inflate(!showSenderType ? R.layout.ease_row_received_http_video
            : R.layout.ease_row_sent_video, this);

  }

  @Override
  protected void onFindViewById() {
    // The same view ids are looked up for both layouts, so each one must provide them.
    imageView = (EaseImageView) findViewById(R.id.chatting_content_iv);
    mVideoLayout = findViewById(R.id.vide_layout);
    playView = (ImageView) findViewById(R.id.chatting_status_btn);
    spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
    mSmsIcon = findViewById(R.id.sms_icon_image);
  }

  @Override
  protected void onSetUpView() {
    if (bubbleLayout != null) {
      bubbleLayout.setBackground(null);
    }
    if (mSmsIcon != null) {
      if (message.getBooleanAttribute("em_sms_type",false)) {
        EaseUserUtils.setMyPhoneNumberIcon(mSmsIcon, message);
      }else {
        mSmsIcon.setVisibility(GONE);
      }
    }
    showImageView(message);
  }

  @SuppressLint("StaticFieldLeak")
  private void showImageView(EMMessage message) {
    EMTextMessageBody body = (EMTextMessageBody) message.getBody();
    String path = body.getMessage();
    if (spinKitView != null) {
      spinKitView.setVisibility(View.VISIBLE);
      // The video layout is hidden only when the spinner exists, which assumes that any layout
      // with spin_kit also has vide_layout.
      mVideoLayout.setVisibility(View.GONE);
    }
    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
    int[] imageSize = EaseImageUtils.getImageMaxSize(context);
    layoutParams.width = imageSize[0];
    layoutParams.height = imageSize[1];
    RequestManager requests = Glide.with(context);
    // The placeholder is sized to the maximum image size so the row keeps its area while the frame
    // loads.
    RequestBuilder<Drawable> drawableGlideRequestBuilder = requests.load(R.drawable.defalut_chat_item_bg).override(layoutParams.width, layoutParams.height);
    drawableGlideRequestBuilder.into(imageView);
    // The keys are the same width and height keys that the image row uses, and a zero in either
    // one sends the row to the frame fetch below.
    int w = message.getIntAttribute("em_is_http_img_w", 0);
    int h = message.getIntAttribute("em_is_http_img_h", 0);
    if (w != 0 && h != 0) {
      EaseImageUtils.showVideo(context, imageView, path, w,h, spinKitView,mVideoLayout);
    }else {
      // size unknown yet: load the first frame once and store its size on the message
      RequestManager glideRequests = Glide.with(context);
      // frame(0) asks Glide for the frame at time zero, and dontTransform keeps its real pixel
      // size, so the stored width and height describe the video itself.
      RequestBuilder<Bitmap> requestBuilder = glideRequests.applyDefaultRequestOptions(
              new RequestOptions().frame(0).dontTransform())
              .asBitmap().load(path);
      requestBuilder.into(new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
          // On failure only the spinner is hidden, and the video layout stays hidden.
          if (spinKitView != null) {
            spinKitView.setVisibility(View.GONE);
          }
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.d("tt","video========> "+resource.getWidth());
          Log.d("tt","video========> "+resource.getHeight());
          // The measured size is persisted through the chat manager, so later binds go straight to
          // showVideo.
          message.setAttribute("em_is_http_img_w",resource.getWidth());
          message.setAttribute("em_is_http_img_h",resource.getHeight());
          EMClient.getInstance().chatManager().updateMessage(message);
          EaseImageUtils.showVideo(context, imageView, path, resource.getWidth(),resource.getHeight(), spinKitView,mVideoLayout);
        }
      });
    }


  }

  @Override
  protected void onMessageSuccess() {
    // After success the frame is shown again from the message's stored attributes.
    super.onMessageSuccess();
    showImageView(message);
  }

}
