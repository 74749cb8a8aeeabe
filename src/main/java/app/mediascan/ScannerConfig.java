/*
 * Compile-time build constants: a debug flag fixed to false, an UNSET marker of -1, and the
 * package, build type, flavor and suffix strings.
 */
package app.mediascan;

public final class ScannerConfig {

    public static final boolean DEBUG = false;

    public static final int UNSET = -1;

    public static final String PACKAGE_NAME = "com.yanzhenjie.mediascanner";

    public static final String BUILD_TYPE = "release";

    public static final String BUILD_FLAVOR = "";

    public static final String BUILD_SUFFIX = "";
}
