package app.location;

/**
 * Offer-wall events from the OfferToro-style wall (com.veldavex.sdk): opened, closed, a reward
 * credited (amount and points), done, or an error.
 */
public interface LocationListener {

    void onLocation(double amount, double points);

    void onStop();

    void onError(String reason);

    void onStart();

    void onComplete();
}
