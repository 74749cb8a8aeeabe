/*
 * Integer ad format codes, kept at source level so the annotation only guides compile-time checks
 * of int values.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdFormat {

    int BANNER = 1;

    int INTERSTITIAL = 2;

    int REWARDED = 3;

    int NATIVE = 4;

    int APP_WALL_FORMAT = 5;
}
