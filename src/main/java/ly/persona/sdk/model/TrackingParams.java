/*
 * Tracking parameter key names. Unlike the other constant annotations here it has runtime
 * retention, so where it is applied stays visible through reflection.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TrackingParams {
    String CLICK_ID = "clickId";
    String PUB_CLICK_ID = "pub_click_id";
    String PLACEMENT_ID = "placementId";
    String USER_ID = "userId";
    String APP_ID = "appId";
    String AGE = "age";
    String GENDER = "gender";
    String DATE_OF_BIRTH = "dateOfBirth";
}
