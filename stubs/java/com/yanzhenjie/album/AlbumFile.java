package com.yanzhenjie.album;

/**
 * Stand-in for the Album library's AlbumFile: a picked media file by its path.
 */
public class AlbumFile {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
