package com.yanzhenjie.album;

/**
 * Stand-in for the Album library's entry: keeps the app's album configuration.
 */
public class Album {

    private static AlbumConfig albumConfig;

    public static void initialize(AlbumConfig config) {
        albumConfig = config;
    }

    public static AlbumConfig getAlbumConfig() {
        return albumConfig;
    }
}
