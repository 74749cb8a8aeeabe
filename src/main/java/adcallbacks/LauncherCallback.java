package adcallbacks;

import com.pririvan.tkmob.vo.AdSourceVO;

/**
 * Told which ad source the server chose for the launcher native ad; null when it chose none.
 */
public interface LauncherCallback {

    void onAdSourceFetched(AdSourceVO adSource);
}
