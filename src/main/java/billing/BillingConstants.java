/*
 * Final holder of two non-null string constants naming a package and a version.
 */
package billing;

import androidx.annotation.NonNull;

public final class BillingConstants {
    @NonNull
    public static final String PACKAGE_NAME = "com.android.billingclient";
    @NonNull
    public static final String VERSION = "4.0.0";
}
