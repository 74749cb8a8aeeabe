/*
 * Build constants; being static final primitives and strings, their values are copied into the
 * code that reads them, so changing one means recompiling that code.
 */
package config;

public final class AppConfig {

    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.liaoinstan.springview";
    /** @deprecated 与 PACKAGE_NAME 相同，请改用 PACKAGE_NAME */
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.liaoinstan.springview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String FLAVOR = "";
    public static final String VERSION_NAME = "1.0";
}
