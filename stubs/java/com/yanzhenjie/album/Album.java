package com.yanzhenjie.album;

import androidx.fragment.app.Fragment;

import com.yanzhenjie.album.api.choice.VideoChoice;

/**
 * Stand-in for the Album library's entry: keeps the app's album configuration and opens the video
 * picker.
 */
public class Album {

    private static AlbumConfig albumConfig;

    public static void initialize(AlbumConfig config) {
        albumConfig = config;
    }

    public static AlbumConfig getAlbumConfig() {
        return albumConfig;
    }

    public static VideoChoice video(Fragment fragment) {
        return new VideoChoice(fragment);
    }
}
