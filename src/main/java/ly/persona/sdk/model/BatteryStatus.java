/*
 * Battery state names as strings, kept at source level so the annotation marks which String values
 * are expected.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BatteryStatus {

    String UNKNOWN = "UNKNOWN";
    String CHARGING = "CHARGING";
    String DISCHARGING = "DISCHARGING";
    String NOT_CHARGING = "NOT_CHARGING";
    String FULL = "FULL";
}
