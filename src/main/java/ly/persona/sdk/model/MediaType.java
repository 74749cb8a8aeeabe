/*
 * Media type strings for AdRequestOptions, where ALL is the default until a non-empty value is
 * set.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MediaType {
    public static final String ALL = "all";
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
}
