/*
 * Supplies the values for the timestamp and cache-busting macros. They come from the injected date
 * and random helpers each time a map is built, so every call yields fresh values.
 */
package com.smaato.sdk.video.vast.tracking.macro;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.collections.Maps;
import com.smaato.sdk.video.utils.DateFormatUtils;
import com.smaato.sdk.video.utils.RandomUtils;

import java.util.Map;

final class CommonMacroProvider {

    @NonNull
    private final DateFormatUtils dateFormatUtils;
    @NonNull
    private final RandomUtils randomUtils;

    CommonMacroProvider(@NonNull DateFormatUtils dateFormatUtils, @NonNull RandomUtils randomUtils) {
        this.dateFormatUtils = Objects.requireNonNull(dateFormatUtils);
        this.randomUtils = Objects.requireNonNull(randomUtils);
    }

    @NonNull
    Map<String, String> buildMacroValues() {
        // The keys keep their square brackets so that they match the placeholders exactly as they
        // are written.
        return Maps.mapOf(Maps.entryOf("[TIMESTAMP]", dateFormatUtils.currentTimestamp()),
                Maps.entryOf("[CACHEBUSTING]", randomUtils.random8DigitNumber()));
    }
}
