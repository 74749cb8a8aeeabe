/*
 * Describes one ad impression: its id, impression type, reward method, ad unit type and reward
 * amount. Values are set through the full constructor and read only through getters, and each
 * is*() check matches a field against a constant from ImpressionType, AdType or RewardMethod,
 * ignoring case.
 */
package ly.persona.sdk.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class Impression {
    private String impressionId;

    private String type;

    private String rewardMethod;

    private String adUnitType;

    private int rewardAmount;

    public String getAdUnitType() {
        return adUnitType;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getRewardMethod() {
        return rewardMethod;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public final boolean hasReward() {
        // Any nonzero amount counts, including a negative one; zero, the default from the empty
        // constructor, means no reward.
        return rewardAmount != 0;
    }

    public String getType() {
        return type;
    }

    /**
     * 是否是可播放的广告
     */
    public final boolean isPlayable(){
        // A null or empty type yields false without comparing, and "Playable" matches because case
        // is ignored.
        return !TextUtils.isEmpty(type) ? type.equalsIgnoreCase(ImpressionType.PLAYABLE) :false;
    }

    public final boolean isRewardedVideoUnit() {
        // 是否是激励视频对应的广告
        return !TextUtils.isEmpty(adUnitType) ? adUnitType.equalsIgnoreCase(AdType.REWARDED_VIDEO) : false;
    }

    public final boolean isClientReward() {

        // 是否是客户端奖励
        return !TextUtils.isEmpty(rewardMethod) ? rewardMethod.equalsIgnoreCase(RewardMethod.CLIENT) : false;
    }

    public final boolean isRewardedVideoType() {

        // 是否是激励视频Type
        return !TextUtils.isEmpty(type) ? type.equalsIgnoreCase(ImpressionType.REWARDED_VIDEO) : false;
    }

    @Override
    public String toString() {
        return "Impression{" +
                "impressionId='" + impressionId + '\'' +
                ", type='" + type + '\'' +
                ", rewardMethod='" + rewardMethod + '\'' +
                ", adUnitType='" + adUnitType + '\'' +
                ", rewardAmount=" + rewardAmount +
                '}';
    }

    public Impression(@NonNull String impressionId, String type, String rewardMethod, String adUnitType, int rewardAmount) {
        this.impressionId = impressionId;
        this.type = type;
        this.rewardMethod = rewardMethod;
        this.adUnitType = adUnitType;
        this.rewardAmount = rewardAmount;
    }

    /**
     * Leaves every field at its default, null strings and a zero reward amount, so every is*()
     * check and hasReward return false.
     */
    public Impression() {
    }
}
