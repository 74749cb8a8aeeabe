/*
 * Decodes the SDK's button and background bitmaps from drawable resources. The state-dependent
 * icons find their drawable by name, joining a prefix with the ButtonState constant name, for
 * example "back_icon_" plus normal gives "back_icon_normal", and looking that name up in the app
 * package. The other two use fixed resource ids.
 */
package com.briletix.adfalcon.android.sdk.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briletix.adfalcon.android.sdk.R;

public class IconLoader {

    public Bitmap getAudioBackground(Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_bg);
    }

    public Bitmap getBackIcon(ButtonState state, Context context) throws Exception {
        // getIdentifier searches the app's own package, so the drawable has to be packaged under
        // exactly this name.
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("back_icon_" + state.toString(), "drawable", context.getPackageName()));
    }

    public Bitmap getCloseInterstitialIcon(Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.close_icon_interstitial);
    }

    public Bitmap getBrowserIcon(ButtonState state, Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("browser_icon_" + state.toString(), "drawable", context.getPackageName()));
    }

    public Bitmap getForwardIcon(ButtonState state, Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("forward_icon_" + state.toString(), "drawable", context.getPackageName()));
    }

    public Bitmap getCloseIcon(ButtonState state, Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("close_icon_" + state.toString(), "drawable", context.getPackageName()));
    }

    public Bitmap getRefreshIcon(ButtonState state, Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("refresh_icon_" + state.toString(), "drawable", context.getPackageName()));
    }

    public Bitmap getStopIcon(ButtonState state, Context context) throws Exception {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("stop_icon_" + state.toString(), "drawable", context.getPackageName()));
    }
}
