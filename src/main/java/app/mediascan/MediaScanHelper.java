/*
 * Cannot be instantiated, because the constructor is private, and it declares no members.
 */
package app.mediascan;

public final class MediaScanHelper {

    private MediaScanHelper() {

    }
}
