package ads;

/**
 * Three callbacks for an ad being shown, dismissed or failing.
 */
public interface BaseAdListener {
    void onShown();

    void onDismissed();

    void onFailed();
}
