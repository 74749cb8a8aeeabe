package com.yanzhenjie.album.api.choice;

import androidx.fragment.app.Fragment;

import com.yanzhenjie.album.api.VideoSingleWrapper;

/**
 * Stand-in for the Album library's video choice: how many videos the picker takes.
 */
public class VideoChoice {

    private final Fragment fragment;

    public VideoChoice(Fragment fragment) {
        this.fragment = fragment;
    }

    public VideoSingleWrapper singleChoice() {
        return new VideoSingleWrapper(fragment);
    }
}
