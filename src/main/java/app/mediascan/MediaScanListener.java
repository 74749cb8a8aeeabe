package app.mediascan;

import android.net.Uri;

/**
 * Scanning back.
 */
@Deprecated
public interface MediaScanListener {

    /**
     * The callback scan.
     *
     * @param path Scan file path.
     * @param uri  Media to the Uri.
     */
    void onFileScanned(String path, Uri uri);

    /**
     * A full list of scan file execution completed.
     *
     * @param path file path.
     */
    void onScanFinished(String[] path);
}
