package ads;

import offer.OfferConfig;

/**
 * Callback delivering a success flag together with an OfferConfig subtype result.
 */
public interface ResultListener<T extends OfferConfig> {
    void onResult(boolean success, T config);
}
