/*
 * Downloads images over HTTP or HTTPS into Bitmaps and can show them in an ImageView. getInstance
 * lazily creates one shared instance. loadImage runs downloadBitmap on a new thread and then posts
 * the bitmap to the UI thread of the activity behind the view.
 */
package com.briletix.adfalcon.android.sdk.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoader {

    /**
     * Created on the first getInstance call and reused after that.
     */
    static ImageLoader instance;

    private ImageLoader() {

    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns the decoded bitmap, or null when the URL is malformed, the request fails, a non-HTTP
     * URL fails the cast to HttpURLConnection, or the stream cannot be decoded.
     */
    public Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        URLConnection https = null;
        InputStream inputStream = null;
        try {
            URL myFileUrl = new URL(url);
            // Any protocol that contains "https" goes to the HTTPS branch; every other protocol is
            // treated as plain HTTP.
            if (myFileUrl.getProtocol().contains("https")) {
                https = (URLConnection) (HttpsURLConnection) FirebasePerfUrlConnection.instrument(myFileUrl.openConnection());
                ((HttpsURLConnection) https).setConnectTimeout(30000);
                ((HttpsURLConnection) https).setReadTimeout(30000);
                ((HttpsURLConnection) https).setInstanceFollowRedirects(true);
                inputStream = AdFalconNetworkBridge.urlConnectionGetInputStream((HttpsURLConnection) https);
            } else {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myFileUrl.openConnection());
                // Thirty-second connect and read limits, with redirects followed by the connection
                // itself.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                inputStream = AdFalconNetworkBridge.urlConnectionGetInputStream(connection);
            }
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            // Runs on the success path as well as the failure path, so the stream is always closed
            // and whichever connection was opened is disconnected.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    AdFalconNetworkBridge.httpUrlConnectionDisconnect(connection);
                } catch (Exception e) {
                }
            }
            if (https != null) {
                try {
                    AdFalconNetworkBridge.httpUrlConnectionDisconnect((HttpsURLConnection) https);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public void loadImage(final String url, final ImageView imageView) {

        // Downloading off the calling thread keeps network work away from the UI thread; only the
        // final setImageBitmap goes back to it.
        new Thread(new Runnable() {

            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    Bitmap b;
                    synchronized (url) {
                        b = downloadBitmap(url);
                    }
                    if (b != null) {
                        // Looper.loop below processes this thread's queue and returns once the
                        // looper quits, and prepare must come first on the same thread.
                        Looper.prepare();
                        // If the view's context yields no activity, the downloaded bitmap is
                        // dropped and the view is not changed.
                        Activity activity = ActivityUtil.getActivity(imageView.getContext());
                        if (activity != null) {
                            // ImageView may only be touched on the UI thread, so the bitmap is
                            // handed over through runOnUiThread.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (activity != null) {
                                            imageView.setImageBitmap(b);
                                        }
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            });
                        }
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }).start();
    }
}
