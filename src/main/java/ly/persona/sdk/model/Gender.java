/*
 * Gender strings; source retention keeps the annotation out of compiled classes.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Gender {
    String MALE = "male";
    String FEMALE = "female";
}
