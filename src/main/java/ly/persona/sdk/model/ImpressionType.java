/*
 * Impression type strings matched case-insensitively by Impression.isPlayable and
 * isRewardedVideoType.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ImpressionType {
    String REWARDED_VIDEO = "rewardedVideo";
    String PLAYABLE = "playable";
}
