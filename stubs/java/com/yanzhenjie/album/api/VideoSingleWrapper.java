package com.yanzhenjie.album.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.api.widget.Widget;

import java.util.ArrayList;

/**
 * Stand-in for the Album library's single video picker: opens the platform's video picker (with
 * the camera offered when allowed) and hands the picked video to the result action, or calls the
 * cancel action.
 */
public class VideoSingleWrapper {

    private final Fragment fragment;
    private boolean camera;
    private int columnCount;
    private Widget widget;
    private Action<ArrayList<AlbumFile>> result;
    private Action<String> cancel;

    public VideoSingleWrapper(Fragment fragment) {
        this.fragment = fragment;
    }

    public VideoSingleWrapper camera(boolean camera) {
        this.camera = camera;
        return this;
    }

    public VideoSingleWrapper columnCount(int columnCount) {
        this.columnCount = columnCount;
        return this;
    }

    public VideoSingleWrapper widget(Widget widget) {
        this.widget = widget;
        return this;
    }

    public VideoSingleWrapper onResult(Action<ArrayList<AlbumFile>> result) {
        this.result = result;
        return this;
    }

    public VideoSingleWrapper onCancel(Action<String> cancel) {
        this.cancel = cancel;
        return this;
    }

    public void start() {
        PickFragment pick = new PickFragment();
        pick.wrapper = this;
        fragment.getChildFragmentManager().beginTransaction().add(pick, "album_video_pick").commitAllowingStateLoss();
    }

    /** Starts the picker and hears its answer on behalf of the caller's fragment. */
    public static class PickFragment extends Fragment {

        private static final int REQUEST_VIDEO = 4001;
        VideoSingleWrapper wrapper;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (wrapper == null) {
                return;
            }
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
            Intent chooser = Intent.createChooser(pick, null);
            if (wrapper.camera) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_VIDEO_CAPTURE)});
            }
            startActivityForResult(chooser, REQUEST_VIDEO);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_VIDEO || wrapper == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                AlbumFile file = new AlbumFile();
                file.setPath(data.getData().toString());
                ArrayList<AlbumFile> files = new ArrayList<>();
                files.add(file);
                if (wrapper.result != null) {
                    wrapper.result.onAction(files);
                }
            } else if (wrapper.cancel != null) {
                wrapper.cancel.onAction("cancel");
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
