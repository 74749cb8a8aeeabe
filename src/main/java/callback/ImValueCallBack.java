package callback;

import com.hyphenate.EMValueCallBack;

/**
 * The app's EMValueCallBack base: an error is ignored unless the subclass handles it.
 */
public abstract class ImValueCallBack<T> implements EMValueCallBack<T> {

    @Override
    public void onError(int error, String errorMsg) {
    }
}
