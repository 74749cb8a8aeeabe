package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hyphenate.easeui.R;

/**
 * Sizes and loads the pictures of chat rows: a picture keeps its aspect within the row's largest
 * box (half the screen's width, square).
 */
public class EaseImageUtils {

    /** The largest picture box of a row: {width, height} in pixels. */
    public static int[] getImageMaxSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
        return new int[]{side, side};
    }

    /**
     * Fits a width x height picture into maxSize keeping its aspect (an unknown size takes the
     * whole box), and sets the view's size to it.
     */
    public static ViewGroup.LayoutParams getLayoutParams(Context context, int[] maxSize, ImageView imageView,
                                                        int width, int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(maxSize[0], maxSize[1]);
        }
        if (width <= 0 || height <= 0) {
            params.width = maxSize[0];
            params.height = maxSize[1];
        } else {
            float scale = Math.min((float) maxSize[0] / width, (float) maxSize[1] / height);
            params.width = Math.max(1, Math.round(width * scale));
            params.height = Math.max(1, Math.round(height * scale));
        }
        imageView.setLayoutParams(params);
        return params;
    }

    public static void showImage(Context context, ImageView imageView, String url, int width, int height) {
        showImage(context, imageView, url, false, width, height, null);
    }

    /** Loads a picture sized to the row; the spinner is hidden once it loads or fails. */
    public static void showImage(Context context, ImageView imageView, String url, boolean isGif,
                                 int width, int height, View spinKitView) {
        ViewGroup.LayoutParams params = getLayoutParams(context, getImageMaxSize(context), imageView, width, height);
        if (isGif) {
            Glide.with(context).asGif().load(url).override(params.width, params.height)
                    .error(R.drawable.ease_default_image)
                    .listener(new HideOnDone<GifDrawable>(spinKitView, null))
                    .into(imageView);
            return;
        }
        Glide.with(context).load(url).override(params.width, params.height)
                .error(R.drawable.ease_default_image)
                .listener(new HideOnDone(spinKitView, null))
                .into(imageView);
    }

    /** Loads a video's first frame sized to the row, then shows the play overlay. */
    public static void showVideo(Context context, ImageView imageView, String url, int width, int height,
                                 View spinKitView, View videoLayout) {
        ViewGroup.LayoutParams params = getLayoutParams(context, getImageMaxSize(context), imageView, width, height);
        Glide.with(context).load(url).override(params.width, params.height)
                .error(R.drawable.ease_default_image)
                .listener(new HideOnDone(spinKitView, videoLayout))
                .into(imageView);
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private static class HideOnDone<T> implements RequestListener<T> {

        private final View spinKitView;
        private final View shownWhenLoaded;

        HideOnDone(View spinKitView, View shownWhenLoaded) {
            this.spinKitView = spinKitView;
            this.shownWhenLoaded = shownWhenLoaded;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            hide(spinKitView);
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            hide(spinKitView);
            if (shownWhenLoaded != null) {
                shownWhenLoaded.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }
}
