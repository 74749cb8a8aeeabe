package callbacks;

/**
 * callback method on result
 */
public interface ResultCallBack {
    void onSuccess();

    /**
     * Failure carries a message; success carries no data.
     */
    void onError(String error);

}
