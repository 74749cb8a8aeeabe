/*
 * Loads images into an ImageView with Picasso, and every entry point follows the same steps. A
 * null view is ignored. When there is nothing to load, a default drawable is set as the view
 * background. Otherwise an async Picasso request starts, using that same default as both
 * placeholder and error image. loadLargeImage differs only in which drawable it uses, and
 * loadImageUri takes a Uri, treating only null as empty.
 */
package com.pririvan.tkmob.core.util;

import android.net.Uri;
import android.widget.ImageView;

import com.pririvan.tkmob.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoader {

    public static void loadImage(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // A whitespace-only url such as "  " counts as empty because of trim, so no request is
        // made; the default goes to the background, not the image content.
        if (url == null || url.trim().length() == 0) {
            imageView.setBackgroundResource(R.drawable.game_default_img);
            return;
        }

        // The placeholder shows while loading and the error drawable replaces it on failure, so
        // the view is not left blank once a request starts; Picasso.get() returns the library's
        // shared instance.
        RequestCreator creator = Picasso.get().load(url);
        creator
                .placeholder(R.drawable.game_default_img)
                .error(R.drawable.game_default_img)
                .into(imageView);
    }

    public static void loadLargeImage(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        if (url == null || url.trim().length() == 0) {
            imageView.setBackgroundResource(R.drawable.game_default_large_img);
            return;
        }

        RequestCreator creator = Picasso.get().load(url);
        creator
                .placeholder(R.drawable.game_default_large_img)
                .error(R.drawable.game_default_large_img)
                .into(imageView);
    }

    public static void loadImageUri(Uri uri, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // Unlike the String overloads there is no emptiness check beyond null, so an empty Uri
        // still goes to Picasso.
        if (uri == null) {
            imageView.setBackgroundResource(R.drawable.game_default_img);
            return;
        }

        RequestCreator creator = Picasso.get().load(uri);
        creator
                .placeholder(R.drawable.game_default_img)
                .error(R.drawable.game_default_img)
                .into(imageView);
    }
}
