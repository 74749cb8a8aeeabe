package com.pririvan.tkmob.core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pririvan.tkmob.core.util.ImageLoader;

/**
 * An ImageView that loads its picture from a URL (an ad's or a game's icon), with the default
 * game picture while loading and when there is none.
 */
public class NiceImageView extends AppCompatImageView {

    public NiceImageView(Context context) {
        super(context);
    }

    public NiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NiceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUrl(String url) {
        ImageLoader.loadImage(url, this);
    }
}
