/*
 * Static precondition checks for SDK and ad-session calls. Each method returns normally when its
 * rule holds and otherwise throws: IllegalStateException for SDK or session state,
 * IllegalArgumentException for bad arguments. assertRunning combines the private started check
 * with the finished check.
 */
package com.callazo.util;

import android.text.TextUtils;

import com.sdk.core.SdkLauncher;
import com.sdk.core.session.AdSessionImpl;
import com.callazo.measurement.sdk.library.session.CreativeType;
import com.callazo.measurement.sdk.library.session.ImpressionType;
import com.sdk.core.session.ScriptOwner;

public class AdSessionValidator {
    public static void assertNoAdEvents(AdSessionImpl adSession) {
        if (adSession.getSessionAgent().getAdEvents() != null) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
    }

    public static void requireActivated() {
        if (!SdkLauncher.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
    }

    /**
     * NONE is rejected outright. A NATIVE owner may not leave either the impression type or the
     * creative type to JavaScript, while any other owner passes; for example owner NATIVE with
     * creative type DEFINED_BY_JAVASCRIPT throws.
     */
    public static void validateImpressionOwnerAndTypes(ScriptOwner impressionOwner, ImpressionType impressionType, CreativeType creativeType) {
        if (impressionOwner == ScriptOwner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }

        if (impressionType == ImpressionType.DEFINED_BY_JAVASCRIPT && impressionOwner == ScriptOwner.NATIVE) {
            throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
        }

        if (creativeType == CreativeType.DEFINED_BY_JAVASCRIPT && impressionOwner == ScriptOwner.NATIVE) {
            throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
        }
    }

    public static void assertNotStarted(AdSessionImpl adSession) {
        if (adSession.isStarted()) {
            throw new IllegalStateException("AdSession is started");
        }
    }

    public static void requireNonNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and a zero-length string as empty, so a null string is
     * rejected here as well.
     */
    public static void requireNotEmpty(String string, String message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The string must be non-null; a string of exactly maxLength characters passes, and only a
     * longer one throws.
     */
    public static void requireMaxLength(String string, int maxLength, String message) {
        if (string.length() > maxLength) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotFinished(AdSessionImpl adSession) {
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    /**
     * Started is checked first, so a session that was never started reports "not started" rather
     * than "finished".
     */
    public static void assertRunning(AdSessionImpl adSession) {
        assertStarted(adSession);
        assertNotFinished(adSession);
    }

    public static void assertNoMediaEvents(AdSessionImpl adSession) {
        if (adSession.getSessionAgent().getMediaEvents() != null) {
            throw new IllegalStateException("MediaEvents already exists for AdSession");
        }
    }

    /**
     * Only a JavaScript-owned session is rejected here; any other owner passes.
     */
    public static void assertImpressionAllowed(AdSessionImpl adSession) {
        // Impression events from native code are accepted only for native-owned sessions.
        if (adSession.isOwnerJavascript()) {
            throw new IllegalStateException("Impression event is not expected from the Native AdSession");
        }
    }

    /**
     * Stricter than the impression check: anything that is not native-owned is refused, not only
     * JavaScript-owned sessions.
     */
    public static void assertMediaAllowed(AdSessionImpl adSession) {
        if (!adSession.isOwnerNative()) {
            throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        }
    }

    private static void assertStarted(AdSessionImpl adSession) {
        if (!adSession.isStarted()) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
