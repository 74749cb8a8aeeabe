/*
 * Checked exception that carries a parse failure message, which may be null.
 */
package com.smaato.sdk.video.vast.parser;

import androidx.annotation.Nullable;

class XmlParseException extends Exception {
    XmlParseException(@Nullable String message) {
        super(message);
    }
}
