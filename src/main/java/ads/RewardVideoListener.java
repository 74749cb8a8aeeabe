/*
 * Base ad events plus video-end, reward and integer progress callbacks.
 */
package ads;

public interface RewardVideoListener extends BaseAdListener {
    void onVideoEnd();

    void onReward(com.ayetstudios.publishersdk.OooO00o_2 reward);

    void onProgress(int progress);
}
