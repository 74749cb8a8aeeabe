/*
 * Callback receiving a new volume level as a float.
 */
package volume;

public interface VolumeListener {
    void onVolumeChanged(float volume);
}
