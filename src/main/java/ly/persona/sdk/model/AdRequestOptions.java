/*
 * Holds per-request ad display options: auto-play, sound, a close control and a media type.
 * Setters return the same instance so calls chain after create(), and getters read the current
 * values back.
 */
package ly.persona.sdk.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class AdRequestOptions {
    private boolean autoPlayEnabled = true;
    private boolean soundEnabled = true;
    private boolean closeEnabled = false;
    private String mediaType;

    /**
     * Reassigns the same defaults as the field initializers, so mediaType starts as MediaType.ALL
     * rather than null.
     */
    public AdRequestOptions() {
        mediaType = MediaType.ALL;
        closeEnabled = false;
        soundEnabled = true;
        autoPlayEnabled = true;
    }

    /**
     * Same as the no-argument constructor, giving a starting point for chained setters.
     */
    public static AdRequestOptions create() {
        return new AdRequestOptions();
    }


    public AdRequestOptions setCloseEnabled(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
        return this;
    }

    public String getMediaType() {
        return mediaType;
    }

    public boolean isAutoPlayEnabled() {
        return autoPlayEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * 设置广告的 mediaType
     *
     * @param mediaType 默认为 all，为空时保持原值，@see MediaType
     * @return AdRequestOptions
     */
    public AdRequestOptions setMediaType(@MediaType @NonNull String mediaType) {
        // Null or empty input is ignored and the previous value stays, e.g. setMediaType("") after
        // setting video keeps video.
        if (!TextUtils.isEmpty(mediaType)) {
            this.mediaType = mediaType;
        }
        return this;
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * 设置广告自动播放
     *
     * @param autoPlayEnabled 默认为true
     * @return AdRequestOptions
     */
    public AdRequestOptions setAutoPlayEnabled(boolean autoPlayEnabled) {
        this.autoPlayEnabled = autoPlayEnabled;
        return this;
    }

    /**
     * 设置广告声音
     *
     * @param soundEnabled 视频的声音初始状态，默认为true。
     * @return AdRequestOptions
     */
    public AdRequestOptions setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

}
