/*
 * Static helpers for ad views: a progress bar already laid out for a RelativeLayout, a background
 * setter that accepts several value types, volume-key handling on the music stream and a
 * translucent oval drawable. The methods share no state and can be called in any order.
 */
package com.briletix.adfalcon.android.sdk.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

@SuppressLint("InlinedApi")
public class ViewUtils {

	@TargetApi(8)
	public static ProgressBar createProgressBar(Context context, int progressBarStyle) throws Exception {
		ProgressBar pBar = new ProgressBar(context, null, progressBarStyle);
		int wrapContent = LayoutParams.WRAP_CONTENT;
		int matchParent = getMatchParent();
		LayoutParams pbarLayoutparams;
		// A horizontal bar spans the parent's full width; any other style wraps its content and is
		// centred in a RelativeLayout parent.
		if (progressBarStyle == android.R.attr.progressBarStyleHorizontal) {
			pbarLayoutparams = new LayoutParams(matchParent, wrapContent);
		} else {			
			pbarLayoutparams = new LayoutParams(wrapContent, wrapContent);
			pbarLayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		pbarLayoutparams.setMargins(0, 0, 0, 0);
		pBar.setPadding(0, 0, 0, 0);
		pBar.setLayoutParams(pbarLayoutparams);
		// The bar starts hidden at 0 of 100, so the caller must make it visible and update
		// progress on that scale.
		pBar.setVisibility(View.INVISIBLE);
		pBar.setMax(100);
		pBar.setProgress(0);
		return pBar;
	}

	public static int getMatchParent() {
		return LayoutParams.MATCH_PARENT;
	}

	@TargetApi(16)
	public static void setViewBackground(Context context, View view, Object bg) {

		// Chosen by runtime type: a Drawable is used as is, a Bitmap is wrapped with the context's
		// resources, and an Integer is taken as a colour. Any other value, including null, leaves
		// the background unchanged.
		if (bg instanceof android.graphics.drawable.Drawable) {
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable((Drawable) bg);
			} else {
				view.setBackground((Drawable) bg);
			}
		} else if (bg instanceof android.graphics.Bitmap) {
			Drawable drawable = new BitmapDrawable(context.getResources(), (Bitmap) bg);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackground(drawable);
			}
		} else if (bg instanceof Integer) {
			view.setBackgroundColor((int) bg);
		}

	}

	public static boolean handleVolumeKey(Context context, KeyEvent event) {
		boolean handled = false;
		// Action 1 is ACTION_UP, so volume changes only on key release; a key-down returns false.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) && (event.getAction() == 1)) {
			// volume down
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Lowers the level by one step, clamped at zero, so 0 stays 0; flags 0 show no volume
			// UI.
			int v = am.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
			if (v < 0) {
				v = 0;
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
			handled = true;
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) && (event.getAction() == 1)) {
			// volume up
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int v = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
			// Clamped to the maximum: with a max of 15, a level of 15 gives 16, which is set back
			// to 15.
			if (v > maxVolume) {
				v = maxVolume;
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
			handled = true;
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) && (event.getAction() == 1)) {
			// mute
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Nothing in this class unmutes the stream.
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			handled = true;
		}
		return handled;
	}

	public static Drawable createOvalDrawable() {
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		// Alpha 127 of 255 gives roughly half-transparent white.
		oval.getPaint().setColor(Color.argb(127, 255, 255, 255));
		oval.setPadding(5, 5, 5, 5);
		return oval;
	}

}
