/*
 * Loads the video list through the repository and publishes it as an observable resource for the
 * UI. Observers attach through getVideoListObservable, and each getVideoList call wires the
 * repository's new fetch into that same observable. The UI therefore receives successive loads
 * without subscribing again.
 */
package com.pririvan.totalk.chat.section.chat.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pririvan.totalk.chat.common.livedatas.SingleSourceLiveData;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.chat.common.repositories.VideoRepository;
import com.hyphenate.easeui.model.VideoEntity;

import java.util.List;

public class VideoListViewModel extends AndroidViewModel {

    private VideoRepository repository;
    private SingleSourceLiveData<Resource<List<VideoEntity>>> videoListObservable;


    public VideoListViewModel(@NonNull Application application) {
        super(application);
        repository = new VideoRepository();
        videoListObservable = new SingleSourceLiveData<>();

    }

    /**
     * The context goes straight to the repository, and the result arrives through
     * getVideoListObservable rather than as a return value.
     */
    public void getVideoList(Context context) {
        videoListObservable.setSource(repository.fetchVideoList(context));
    }

    public LiveData<Resource<List<VideoEntity>>> getVideoListObservable() {
        return videoListObservable;
    }

}
