/*
 * Gives the album picker Glide-backed image loading: a picked file is loaded by its path through
 * the string overload, and a failed load shows the kit's default picture.
 */
package com.hyphenate.easeui;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;

/**
 * Shows the album's media with Glide.
 */
public class MediaLoader implements AlbumLoader {

    @Override
    public void load(ImageView imageView, AlbumFile albumFile) {
        load(imageView, albumFile.getPath());
    }

    @Override
    public void load(ImageView imageView, String url) {
        Glide.with(imageView.getContext()).load(url).error(R.drawable.ease_default_image).into(imageView);
    }
}
