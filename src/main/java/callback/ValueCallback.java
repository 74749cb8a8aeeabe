package callback;

import com.hyphenate.EMValueCallBack;

/**
 * A value result from the chat SDK, handled in full by the caller.
 */
public interface ValueCallback<T> extends EMValueCallBack<T> {
}
