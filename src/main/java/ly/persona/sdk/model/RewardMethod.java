/*
 * Reward method strings; Impression.isClientReward matches CLIENT ignoring case.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RewardMethod {
    String CLIENT = "client";
    String SERVER = "server";
}
