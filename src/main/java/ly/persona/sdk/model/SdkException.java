/*
 * Checked exception for SDK failures that pairs a numeric error code with a message, a cause or
 * both. Constructors are private, so instances come from the three create factories, each storing
 * the code. The string constants are ready-made messages, and ErrorCode lists the allowed codes.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SdkException extends Exception {

    /**
     * 广告被多次初始化
     */
    public static final String AD_IS_INITIALIZED = "Advertise already has been initialized";
    /**
     * 广告正在加载
     */
    public static final String AD_IS_LOADING = "This ad is loading now, please wait some while";
    /**
     * 广告已经展示过
     */
    public static final String AD_IS_SHOWING = "Advertise already has been showed";
    /**
     * 没有token
     */
    public static final String NO_TOKEN = "Token is empty";
    /**
     * 没有网络
     */
    public static final String NO_NETWORK = "No network";
    /**
     * 未初始化
     */
    public static final String NO_INIT = "You should initialize sdk first.";
    /**
     * 需要先展示已缓存的广告才能加载更多
     */
    public static final String AD_IS_NOT_SHOWING = "Please show an cached ad in order to load more";
    /**
     * 没有初始化APPID
     */
    public static final String NO_APP_ID = "You need to setAppId() first";

    /**
     * appId不应该为空
     */
    public static final String NO_OFFERS_APP_ID = "appId should not be empty.";
    /**
     * placementId不应该为空
     */
    public static final String NO_PLACEMENT_ID = "placementId should not be empty.";

    /**
     * 当前没有可用的广告
     */
    public static final String NO_ADVERTISE = "No ads available now";
    /**
     * Native广告的View填入数据时错误
     */
    public static final String POPULATING_NATIVE_VIEW_ERROR = "Error on populating native view with data set";
    public static final String GOOGLE_PLAY_ERROR = "Can't open Google Play";
    /**
     * 在show()之前没有调用load()
     */
    public static final String USE_LOAD_AD = "Use load() first before show()";
    /**
     * 在load广告错误
     */
    public static final String WHILE_LOADING = "Error while loading";

    /**
     * Set once by a constructor and never changed afterwards; getErrorCode returns it.
     */
    private int mErrorCode;

    private SdkException(@ErrorCode int errorCode, String message) {
        super(message);
        this.mErrorCode = errorCode;
    }

    /**
     * Factory for message-only errors, e.g. create(ErrorCode.NOT_INITIALIZED, NO_INIT) yields code
     * 2 with that message.
     */
    public static SdkException create(@ErrorCode int errorCode, String message) {
        return new SdkException(errorCode, message);
    }

    @ErrorCode
    public int getErrorCode() {
        return mErrorCode;
    }

    private SdkException(@ErrorCode int errorCode, Throwable cause) {
        // Per Throwable, super(cause) derives the message from the cause's toString(), or leaves
        // it null when the cause is null.
        super(cause);
        this.mErrorCode = errorCode;
    }

    public static SdkException create(@ErrorCode int errorCode, Throwable cause) {
        return new SdkException(errorCode, cause);
    }

    private SdkException(@ErrorCode int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.mErrorCode = errorCode;
    }

    /**
     * Keeps both a readable message, such as NO_NETWORK, and the underlying cause.
     */
    public static SdkException create(@ErrorCode int errorCode, String message, Throwable cause) {
        return new SdkException(errorCode, message, cause);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
        int INVALID_REQUEST = 1;
        int NOT_INITIALIZED = 2;
        int NOT_LOADED = 3;
        int LOAD_FAILED = 4;
        int SHOW_FAILED = 5;
        int SERVER_ERROR = 101;
        int TIMEOUT = 121;
    }
}
