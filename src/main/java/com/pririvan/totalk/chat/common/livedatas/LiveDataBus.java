/*
 * Keeps one process-wide map from channel name to MutableLiveData, so every caller that asks for
 * the same name gets the same object and sees the others' values. A channel is made on first
 * request and is never removed. Every other accessor forwards to with(key), which is synchronized
 * so two threads cannot make separate channels for one name.
 */
package com.pririvan.totalk.chat.common.livedatas;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * Named channels of app-wide events (EaseEvent): one MutableLiveData a name, made when first asked
 * for.
 */
public class LiveDataBus {

    private static final LiveDataBus INSTANCE = new LiveDataBus();

    private final Map<String, MutableLiveData<Object>> channels = new HashMap<>();

    public static LiveDataBus getInstance() {
        return INSTANCE;
    }

    public static LiveDataBus get() {
        return INSTANCE;
    }

    public synchronized MutableLiveData<Object> with(String key) {
        MutableLiveData<Object> channel = channels.get(key);
        if (channel == null) {
            channel = new MutableLiveData<>();
            channels.put(key, channel);
        }
        return channel;
    }

    @SuppressWarnings("unchecked")
    public <T> MutableLiveData<T> with(String key, Class<T> type) {
        // The cast is unchecked: the Class is never compared with the values posted, so a mismatch
        // fails only when an observer uses the value.
        return (MutableLiveData<T>) (MutableLiveData<?>) with(key);
    }

    public MutableLiveData<Object> getChannel(String key) {
        return with(key);
    }

    public <T> MutableLiveData<T> getChannel(String key, Class<T> type) {
        return with(key, type);
    }

    public MutableLiveData<Object> getMutableChannel(String key) {
        return with(key);
    }

    public MutableLiveData<Object> getLiveData(String key) {
        return with(key);
    }
}
