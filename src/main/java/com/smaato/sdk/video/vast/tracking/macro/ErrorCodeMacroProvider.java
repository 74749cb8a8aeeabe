/*
 * Maps the [ERRORCODE] macro to the given code, or to "-2" when the code is null. For example, 405
 * becomes "405".
 */
package com.smaato.sdk.video.vast.tracking.macro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smaato.sdk.core.util.collections.Maps;

import java.util.Map;

final class ErrorCodeMacroProvider {

    @NonNull
    Map<String, String> buildErrorCodeMacro(@Nullable Integer errorCode) {
        return Maps.mapOf(Maps.entryOf("[ERRORCODE]", errorCode == null ? "-2" : String.valueOf(errorCode)));
    }
}
