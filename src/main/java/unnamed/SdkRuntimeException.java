/*
 * Unchecked exception with three constructors: message only, message with cause, and cause only.
 */
package unnamed;

public class SdkRuntimeException extends RuntimeException {
    public SdkRuntimeException(String message) {
        super(message);
    }

    public SdkRuntimeException(String message, Throwable e) {
        super(message, e);
    }

    public SdkRuntimeException(Throwable e) {
        super(e);
    }
}
