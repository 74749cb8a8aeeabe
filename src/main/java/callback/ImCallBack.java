package callback;

import com.hyphenate.EMCallBack;

/**
 * The app's EMCallBack base: subclasses handle success and error; progress is ignored.
 */
public abstract class ImCallBack implements EMCallBack {

    @Override
    public void onProgress(int progress, String status) {
    }
}
