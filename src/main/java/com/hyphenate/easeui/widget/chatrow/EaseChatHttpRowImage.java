/*
 * Renders a chat row whose text body holds a web address of an image, which is loaded with Glide
 * instead of from a file attachment. Setup hides the bubble background and sets the SMS icon, then
 * draws a placeholder at the maximum image size while a spinner runs. If the message already
 * carries a width and a height, the image is drawn at once through EaseImageUtils.showImage.
 * Otherwise the bitmap is fetched, and its size is written back to the message and stored through
 * the chat manager. onMessageSuccess runs the same display path again.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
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

/**
 * bubbleLayout, progressBar, percentageView, message, inflater and showSenderType are inherited
 * from EaseChatRowFile and are filled in by the methods below.
 */
public class EaseChatHttpRowImage extends EaseChatRowFile{

	protected EaseImageView imageView;
	protected SpinKitView spinKitView;
	private ImageView mSmsIcon;

	public EaseChatHttpRowImage(Context context, EMMessage message, int position, Object adapter) {
		super(context, message, position, adapter);
	}

	public EaseChatHttpRowImage(Context context, boolean isSender) {
		super(context, isSender);
	}

	@Override
	protected void onInflateView() {
		// A false showSenderType selects the received layout, and a true one selects the sent
		// layout.
		inflater.inflate(!showSenderType ? R.layout.ease_row_received_http_picture
						: R.layout.ease_row_sent_http_picture, this);

	}

	@Override
	protected void onFindViewById() {
		percentageView = (TextView) findViewById(R.id.percentage);
		imageView = (EaseImageView) findViewById(R.id.image);
		spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
		// This stays null when the inflated layout has no sms_icon_image view, so onSetUpView
		// checks it before use.
		mSmsIcon = findViewById(R.id.sms_icon_image);
	}

	@Override
	protected void onSetUpView() {
		if (bubbleLayout != null) {
			// Removing the background shows the picture without a bubble frame.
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
		// The cast requires a text body, whose text is the image address; any other body type
		// throws ClassCastException.
		EMTextMessageBody body = (EMTextMessageBody) message.getBody();
		String path = body.getMessage();
		if (spinKitView != null) {
			spinKitView.setVisibility(View.VISIBLE);
		}
		// The parameters are changed in place to the maximum size, with index 0 as the width and
		// index 1 as the height.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		int[] imageSize = EaseImageUtils.getImageMaxSize(context);
		layoutParams.width = imageSize[0];
		layoutParams.height = imageSize[1];
		RequestManager requests = Glide.with(context);
		// The placeholder is drawn at exactly that size, so the row holds its final area while the
		// real image loads.
		RequestBuilder<Drawable> drawableGlideRequestBuilder = requests.load(R.drawable.defalut_chat_item_bg).override(layoutParams.width, layoutParams.height);
		drawableGlideRequestBuilder.into(imageView);
		// Zero means the size is not known yet, and either value being zero takes the fetch path,
		// so w=640 with h=0 still fetches the bitmap.
		int w = message.getIntAttribute("em_is_http_img_w", 0);
		int h = message.getIntAttribute("em_is_http_img_h", 0);
		boolean isGif = message.getBooleanAttribute("em_is_http_img_gif", false);
		if (w != 0 && h != 0) {
			EaseImageUtils.showImage(context, imageView, path, isGif,w,h, spinKitView);
		}else {
			// size unknown yet: load the bitmap once and store its size on the message
			RequestBuilder<Bitmap> bitmapGlideRequestBuilder  = requests.asBitmap().load(path);
			bitmapGlideRequestBuilder.into(new SimpleTarget<Bitmap>() {
				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable) {
					// On failure only the spinner is hidden, so the placeholder stays in the row.
					if (spinKitView != null) {
						spinKitView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
					// Storing and persisting the size lets the next bind of this message take the
					// direct showImage branch without another fetch.
					message.setAttribute("em_is_http_img_w",resource.getWidth());
					message.setAttribute("em_is_http_img_h",resource.getHeight());
					EMClient.getInstance().chatManager().updateMessage(message);
					EaseImageUtils.showImage(context, imageView, path, isGif,resource.getWidth(),resource.getHeight(), spinKitView);
				}
			});
		}
	}

	@Override
	protected void onMessageInProgress() {
		// Sent messages use the base progress display. Received messages hide the progress bar and
		// percentage only when thumbnail auto-download is off, and they do nothing otherwise.
		if (message.direct() == EMMessage.Direct.SEND) {
			super.onMessageInProgress();
		}else if (!EMClient.getInstance().getOptions().getAutodownloadThumbnail()) {
			progressBar.setVisibility(View.INVISIBLE);
			if (percentageView != null) {
				percentageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onMessageSuccess() {
		super.onMessageSuccess();
		// After success the image is shown again from the message's current address and size
		// attributes.
		showImageView(message);
	}

}
