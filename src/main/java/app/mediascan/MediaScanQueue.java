/*
 * Queues batches of file paths and feeds them one batch at a time to the system media scanner
 * through a single MediaScannerConnection. enqueue adds a batch and calls scanNext, which connects
 * only when no batch is pending. onMediaScannerConnected then submits every path of the pending
 * batch. onScanCompleted counts the results until the batch is done, then disconnects, reports to
 * the optional listener and starts the next batch. pendingPaths and scannedCount hold the state
 * shared across these callbacks.
 */
package app.mediascan;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Provides more functionality to manage multiple files scanning and connection status control.
 * </p>
 */
public class MediaScanQueue implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScanListener listener;

    private MediaScannerConnection connection;

    /**
     * Batches waiting their turn, taken from the head in the order they were added.
     */
    private LinkedList<String[]> queue = new LinkedList<>();

    private String[] pendingPaths;

    /**
     * Results received for the current batch; it goes back to 0 once it reaches
     * pendingPaths.length.
     */
    private int scannedCount = 0;

    public MediaScanQueue(Context context) {
        // The connection is bound to the application context rather than the context the caller
        // passed in.
        connection = new MediaScannerConnection(context.getApplicationContext(), this);
    }

    /** @deprecated */
    @Deprecated
    public MediaScanQueue(Context context, MediaScanListener listener) {
        this(context);
        this.listener = listener;
    }

    private void scanNext() {
        // Starts the next batch only while no batch is pending and no connection is open, so
        // pendingPaths is not replaced mid-batch.
        if (pendingPaths == null && !isConnected() && queue.size() > 0) {
            pendingPaths = queue.remove(0);
            connection.connect();
        }
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void scanFile(String path) {
        enqueue(new String[]{path});
    }

    public void scanFiles(List<String> paths) {
        enqueue(paths.toArray(new String[paths.size()]));
    }

    public void enqueue(String[] paths) {
        // Null or empty batches are dropped. A zero-length batch would connect, submit nothing and
        // never receive a completion callback, which would stall the queue.
        if (paths == null || paths.length <= 0) return;
        queue.add(paths);
        scanNext();

    }

    @Override
    public void onMediaScannerConnected() {
        for (String path : pendingPaths) {
            // Despite its name, the variable first holds the file extension. The next line maps
            // that extension to a MIME type, which is null when the extension is unknown.
            String mimeType = MimeTypeMap.getFileExtensionFromUrl(path);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
            connection.scanFile(path, mimeType);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (listener != null)
            listener.onFileScanned(path, uri);

        scannedCount++;
        // For example, a batch of 3 paths disconnects on the third callback, when scannedCount
        // reaches 3.
        if (scannedCount == pendingPaths.length) {
            connection.disconnect();
            if (listener != null)
                listener.onScanFinished(pendingPaths);
            scannedCount = 0;
            pendingPaths = null;
            scanNext();
        }
    }
}
