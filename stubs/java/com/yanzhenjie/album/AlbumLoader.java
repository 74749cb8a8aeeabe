package com.yanzhenjie.album;

import android.widget.ImageView;

/**
 * Stand-in for the Album library's AlbumLoader (the library is built on the old support library,
 * which does not fit this AndroidX app): shows a picked media file in a view.
 */
public interface AlbumLoader {

    void load(ImageView imageView, AlbumFile albumFile);

    void load(ImageView imageView, String url);
}
