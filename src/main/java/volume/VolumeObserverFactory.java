/*
 * Builds a VolumeObserver from the given handler, context, ratio calculator and listener, passing
 * them through unchanged; the observer still needs register to start watching.
 */
package volume;

import android.content.Context;
import android.os.Handler;

public class VolumeObserverFactory {

    public VolumeObserver createObserver(Handler handler,
                                         Context context,
                                         RatioCalculator ratioCalculator,
                                         VolumeListener listener) {
        return new VolumeObserver(
            handler,
            context,
            ratioCalculator,
            listener);
    }
}
