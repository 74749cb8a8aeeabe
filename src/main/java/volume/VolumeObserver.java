/*
 * Reports the music stream volume as a 0 to 1 ratio to a listener by watching system settings.
 * register first reads and reports the current level, then subscribes. Each later change rereads
 * the volume and notifies only when it differs from the last value sent. Callbacks run on the
 * given handler until unregister is called.
 */
package volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public final class VolumeObserver extends ContentObserver {
    private final Context context;
    private final VolumeListener listener;
    private final AudioManager audioManager;
    private final RatioCalculator ratioCalculator;

    private float lastVolume;

    public VolumeObserver(Handler handler, Context context, RatioCalculator ratioCalculator, VolumeListener listener) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.ratioCalculator = ratioCalculator;
        this.listener = listener;
    }

    private boolean isVolumeChanged(float newVolume) {
        return newVolume != lastVolume;
    }

    private float readVolume() {
        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return ratioCalculator.ratio(volume, maxVolume);
    }

    private void notifyVolumeChanged() {
        listener.onVolumeChanged(lastVolume);
    }

    public void register() {
        lastVolume = readVolume();
        notifyVolumeChanged();
        // Descendants are observed too, so any system setting change lands in onChange, which
        // drops the changes that leave the volume the same.
        context.getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        final float newVolume = readVolume();
        // Equal stream levels yield identical ratios, so exact float comparison is enough to skip
        // repeats.
        if (!isVolumeChanged(newVolume)) return;

        lastVolume = newVolume;
        notifyVolumeChanged();
    }
}
