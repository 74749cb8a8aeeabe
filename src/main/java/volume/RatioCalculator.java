/*
 * Returns volume divided by maximum, capped at 1, and 0 when either is zero or negative; for
 * example, 7 of 15 gives about 0.467.
 */
package volume;

public class RatioCalculator {

    public float ratio(int volume, int maxVolume) {
        if (maxVolume <= 0 || volume <= 0) return 0f;

        final float ratio = (float) volume / maxVolume;
        return (ratio > 1f) ? 1f : ratio;
    }
}
