package AdListenerHolder;

/**
 * Told when a rewarded ad closes: isReward when it was watched long enough, watchReportSuccess when
 * the ad server confirmed the watch.
 */
public interface AdListener {

    void onAdClose(boolean isReward, boolean watchReportSuccess);

    /**
     * Asked for a new ad to be requested; the screens answer by fetching the ad sources again,
     * listeners that do not override it request nothing.
     */
    default void onRequestAd() {
    }
}
