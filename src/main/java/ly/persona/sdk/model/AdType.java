/*
 * Ad unit type strings; Impression.isRewardedVideoUnit compares adUnitType against REWARDED_VIDEO
 * ignoring case.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdType {
    String REWARDED_VIDEO = "rewarded_video";

    String APP_WALL = "app_wall";

    String VIDEO_INTERSTITIAL = "video_interstitial";

    String NATIVE_AD = "native_ad";

}
