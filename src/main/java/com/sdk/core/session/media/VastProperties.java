package com.sdk.core.session.media;

import androidx.annotation.NonNull;

import com.callazo.util.AdSessionValidator;
import com.callazo.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides VAST specific parameters to use with the loaded event.
 */
public final class VastProperties {
    private final boolean skippable;
    /**
     * The offset is a boxed Float because non-skippable properties carry null here.
     */
    private final Float skipOffset;
    private final boolean autoPlay;
    @NonNull private final Position position;

    private VastProperties(boolean skippable, Float skipOffset, boolean autoPlay, @NonNull Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /**
     * Creates an VastProperties instance corresponding to a skippable VAST video.
     *
     * @param skipOffset value specifying the time at which the skip offset method is present.
     * @param autoPlay   value to indicate whether the video auto plays or not.
     * @param position   value specifying the video position.
     * @return {@link VastProperties} instance
     */
    @NonNull
    public static VastProperties createSkippable(float skipOffset, boolean autoPlay, @NonNull Position position) {
        AdSessionValidator.requireNonNull(position, "Position is null");

        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    /**
     * Creates an VastProperties instance corresponding to a non-skippable VAST video.
     *
     * @param autoPlay value to indicate whether the video auto plays or not.
     * @param position value specifying the video position.
     * @return {@link VastProperties} instance
     */
    @NonNull
    public static VastProperties createNonSkippable(boolean autoPlay, @NonNull Position position) {
        AdSessionValidator.requireNonNull(position, "Position is null");

        // Non-skippable properties have no skip offset, so null is passed.
        return new VastProperties(false, null, autoPlay, position);
    }

    /**
     * @return vast properties represented as JSON object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("skippable", skippable);
            // skipOffset is written only for skippable videos. A non-skippable one has no
            // skipOffset key at all, rather than a null value.
            if (skippable) {
                json.put("skipOffset", skipOffset);
            }
            json.put("autoPlay", autoPlay);
            json.put("position", position);
        } catch (JSONException e) {
            // On a JSON error the keys written so far are kept, and that partial object is still
            // returned.
            Logger.logError("VastProperties: JSON error", e);
        }

        return json;
    }

}
