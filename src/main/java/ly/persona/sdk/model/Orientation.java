/*
 * Orientation strings, kept at source level so the annotation only guides compile-time checks.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Orientation {

    String ALL = "all";
    String PORTRAIT = "portrait";
    String LANDSCAPE = "landscape";

}
