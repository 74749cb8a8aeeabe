/*
 * Base ad events plus video-end and integer progress callbacks, without any reward.
 */
package ads;

public interface VideoProgressListener extends BaseAdListener {
    void onVideoEnd();

    void onProgress(int progress);
}
