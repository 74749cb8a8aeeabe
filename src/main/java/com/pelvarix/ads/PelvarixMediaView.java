/*
 * Displays a native ad's media inside a RelativeLayout. setNativedAd registers the view with the
 * ad, reads the media URL, maps its MIME type to a category and shows JPEG or PNG in an ImageView
 * and GIF in a WebView page; other types throw. Images come from a disk cache created on first
 * use; on a miss an ImageCacheTask is started with this view as its download listener, and
 * onDownloadSuccess reads the cache again. mediaUrl, mediaView and diskCache are shared across
 * these steps, so onDownloadSuccess relies on state left by setNativedAd and showImage.
 */
package com.pelvarix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Formatter;

import pelvarix.FileDownloader;
import pelvarix.ImageCacheTask;
import pelvarix.ImageDiskCache;
import pelvarix.ImageDownloader;
import pelvarix.MimeTypeUtil;
import pelvarix.PluginLog;

public class PelvarixMediaView extends RelativeLayout implements ImageDownloader.DownloadListener {
    private static final String MODULE_TAG = "PelvarixMediaView";
    /**
     * Alpha is 255 * 20 / 100 = 51 under integer division, about 20% opacity.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.argb(255 * 20 / 100, 145, 150, 165);
    private View mediaView = null;
    private boolean hasNativeAd = false;
    private String mediaUrl;
    private ImageDiskCache diskCache;
    private int mediaCategory = 0;
    private MediaViewListener listener;
    enum MediaType {
        IMAGE_VIEW(0),
        VIDEO_VIEW(1);
        private int value;
        MediaType(int value){
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }
    interface MediaViewListener {
        void onMediaReady(PelvarixMediaView view);
        void onProgress(PelvarixMediaView view, float progress);
        void onPlayStart(PelvarixMediaView view);
        void onPlayComplete(PelvarixMediaView view);
        void onPlayPause(PelvarixMediaView view);
        void onPlayError(PelvarixMediaView view);
        void onVideoClick(PelvarixMediaView view);
        void onClose(PelvarixMediaView view);
    }
    /**
     * Held as a weak reference; showImage and showWebView build their child views from
     * contextRef.get().
     */
    private WeakReference<Context> contextRef = null;
    public PelvarixMediaView(Context context) {
        super(context);
        init(context);
    }
    public PelvarixMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * Shared by both constructors: stores the context, applies the translucent default background
     * and tags the view with MODULE_TAG.
     */
    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        // setup mediaView default background color.
        this.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        this.setTag(MODULE_TAG);
    }
    private void showImage(String imageUrl) {
        // Clearing existing children first makes a repeated call replace the media instead of
        // stacking a second view.
        if(this.getChildCount() != 0) {
            this.removeAllViews();
        }
        ImageView imageView = new ImageView(contextRef.get());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.mediaView = imageView;
        this.mediaView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(this.mediaView);

        // The cache is built once and then reused. If building it throws, the method returns with
        // the empty ImageView already attached and no image loaded.
        if (null == diskCache && null != imageView.getContext()) {
            try {
                diskCache = new ImageDiskCache(imageView.getContext(), "pelvarix_native_image_cache", 30000000);
            } catch (Exception ex) {
                PluginLog.error(MODULE_TAG, "Unable to create PelvarixDiskLruCache.");
                return;
            }
        }
        // A non-null URI means the image is already on disk; its string form is passed to
        // BitmapFactory.decodeFile as a file path.
        Uri imageUri = diskCache.getCachedUri(imageUrl);
        if(imageUri != null) {
            // image is cached in storage.
            PluginLog.debug(MODULE_TAG, "imageUri != null, image is from cache.");
            Bitmap bitmap = BitmapFactory.decodeFile(imageUri.toString());
            ((ImageView) this.mediaView).setImageBitmap(bitmap);
        }else {
            PluginLog.info(MODULE_TAG, "imageUri == null, image is being in process of cache.");
            // This view is passed as the ImageDownloader.DownloadListener; onDownloadSuccess then
            // reads the cache again for mediaUrl.
            ImageCacheTask.create(this.getContext(), this, diskCache).execute(
                    imageUrl);
        }
    }
    public void setNativedAd(NativeAd nativeAd) {
        // The flag is set and the view registered with the ad before the MIME check, so both still
        // happen when the type is rejected below.
        this.hasNativeAd = true;

        nativeAd.registerMediaView(this);
        this.mediaUrl = nativeAd.getMediaContent().getUrl();
        String mimeType = MimeTypeUtil.getMimeType(this.mediaUrl);
        PluginLog.info(MODULE_TAG, "mimeType : " + mimeType);
        int category = -1;
        // A null MIME type makes this string switch throw NullPointerException. No case matches
        // when the type is unlisted, so category stays -1.
        switch (mimeType) {
            case "image/jpeg":
                category = 0;
                break;
            case "image/png":
                category = 1;
                break;
            case "image/gif":
                category = 2;
                break;
            case "video/mp4":
                category = 3;
                break;
            case "video/webm":
                category = 4;
                break;
        }
        // Example: image/png gives category 1 and goes to showImage, while image/gif gives 2 and
        // goes to showWebView. Any other category, including -1, throws IllegalArgumentException.
        switch (category) {
            case 0: case 1:
                this.showImage(this.mediaUrl);
                break;
            case 2:
                this.showWebView(this.mediaUrl);
                break;
            default:
                throw new IllegalArgumentException("Not supported content type : "
                        + mimeType);
        }
    }
    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }
    void setMediaCategoryFromServer(int category) {
        this.mediaCategory = category;
    }


    private void showWebView(String mediaUrl) {
        if(this.getChildCount() != 0) {
            this.removeAllViews();
        }
        // The WebView itself takes no clicks or long clicks; taps are left to the cover view added
        // after it.
        WebView webView = new WebView(contextRef.get());
        webView.setClickable(false);
        webView.setLongClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        this.mediaView = webView;
        this.mediaView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Uri uri = Uri.parse(mediaUrl);
        // The page stretches the image to the full viewport width and height, with no margin and
        // hidden overflow.
        Formatter formatter = new Formatter();
        // the url is escaped so it cannot break out of the src attribute
        String htmlStruct = formatter.format("<!DOCTYPE html> <html><head><meta charset='UTF-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta http-equiv='X-UA-Compatible' content='ie=edge'><style>" +
                "body {margin: 0;padding: 0;position: relative;overflow: hidden;}" +
                "img{width: 100vw;height: 100vh;}" +
                "</style></head><body><image src='%1$s'/></body></html>", TextUtils.htmlEncode(mediaUrl)).toString();

        webView.loadDataWithBaseURL(uri.getScheme() + "://" + uri.getAuthority(), htmlStruct,
                "text/html", "utf-8", null);
        this.addView(this.mediaView);

        // Added after the WebView, this full-size FrameLayout sits above it in drawing and touch
        // order, so taps reach MediaClickListener instead of the page.
        FrameLayout coverView = new FrameLayout(contextRef.get());
        coverView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setTag("MEDIAVIEW_WEBVIEW_CLICK");
        coverView.setOnClickListener(new MediaClickListener(this));
        this.addView(coverView);
    }

    @Override
    public void onDownloadSuccess() {
        PluginLog.info(MODULE_TAG, "call onDownloadSuccess() for native ad mediaView cache callback");
        Uri imageUri = diskCache.getCachedUri(this.mediaUrl);
        if(imageUri != null) {
            PluginLog.info(MODULE_TAG, "imageUri != null, image is from cache at onDownloadSuccess() function.");
            Bitmap bitmap = BitmapFactory.decodeFile(imageUri.toString());
            ((ImageView) this.mediaView).setImageBitmap(bitmap);
        }else {
            PluginLog.error(MODULE_TAG, "something error at onDownloadSuccess(), Message: imageUri == null");
        }
    }

    @Override
    public void onDownloadFailed() {
        PluginLog.info(MODULE_TAG, "call onDownloadFailed() for native ad mediaView can't get image cache");
    }

    @Override
    public void onDownloadFinished(String str, FileDownloader.Result result) {

    }

    public void release() {

    }
}
