/*
 * Adds a reward callback to the shown, dismissed and failed ad events.
 */
package ads;

public interface RewardListener extends BaseAdListener {
    void onReward(com.ayetstudios.publishersdk.OooO00o_2 reward);
}
