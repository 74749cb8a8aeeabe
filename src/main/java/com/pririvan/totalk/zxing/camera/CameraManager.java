/*
 * Owns the single device camera used for barcode scanning and maps the on-screen scan frame to
 * preview coordinates. init creates one process-wide instance, and getInstance reads it. The
 * guards make the calls work only in this order: openDriver with a surface, startPreview, then
 * frame and autofocus requests with a Handler and message id, and finally stopPreview and
 * closeDriver. A configuration manager reads settings from the camera on first open, and its
 * screen and camera resolutions drive the framing rectangles that buildLuminanceSource uses to
 * crop frames for decoding.
 */
package com.pririvan.totalk.zxing.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.List;

public final class CameraManager {

    private static final String TAG = "CameraManager";

    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 675;
    private static final int MAX_FRAME_HEIGHT = 675;

    private static CameraManager sInstance;

    private final Context context;

    private final CameraConfigurationManager configManager;
    private Camera camera;
    private final AutoFocusCallback autoFocusCallback;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean initialized;
    private boolean previewing;
    private final boolean useOneShotPreviewCallback;

    private final CameraPreviewCallback previewCallback;

    /**
     * Returns null until init has run.
     */
    public static CameraManager getInstance() {
        return sInstance;
    }

    /**
     * Later calls are ignored, so the first context given is kept for the manager's lifetime.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new CameraManager(context);
        }
    }

    private CameraManager(Context context) {
        this.context = context;
        this.configManager = new CameraConfigurationManager(context);
        // Chooses one-shot preview callbacks on any SDK level above 3; with them, each
        // requestPreviewFrame yields at most one frame.
        useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > 3;
        previewCallback = new CameraPreviewCallback(configManager, useOneShotPreviewCallback);
        autoFocusCallback = new AutoFocusCallback();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Crops the preview frame to getFramingRectInPreview, so a camera must be open and the
     * resolutions known before calling. NV16, NV21 and a format string of yuv420p all get the same
     * planar source; any other format throws IllegalArgumentException.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        int previewFormat = configManager.getPreviewFormat();
        String previewFormatString = configManager.getPreviewFormatString();
        switch (previewFormat) {
            case ImageFormat.NV16:
            case ImageFormat.NV21:
                return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
            default:
                if (!"yuv420p".equals(previewFormatString)) {
                    throw new IllegalArgumentException("Unsupported picture format: " + previewFormat + '/' + previewFormatString);
                }
                return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
        }
    }

    /**
     * Returns a PackageManager-style result. On Android M and later this is the real CAMERA
     * permission check. Earlier, where permissions are granted at install, it returns -1 (denied)
     * when no camera is open and 0 (granted) otherwise.
     */
    public int checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.CAMERA);
        } else {
            if (camera == null)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Closes the camera driver if still in use.
     */
    public void closeDriver() {
        if (camera != null) {
            // Stops the camera lifecycle before release, mirroring the start done after
            // configuring in openDriver; nulling the field lets the next openDriver open a fresh
            // camera.
            CameraLifecycle.stop();
            camera.release();
            camera = null;
        }
    }

    /**
     * The rect is computed once and cached, so offsets passed on later calls are ignored. It
     * returns null without caching while the screen resolution is unknown or no camera is open.
     * Example: a 1080x1920 screen gives an 810-pixel square with left 135 and top 555 before
     * offsets.
     */
    public Rect getFramingRect(int offset, int offsetTop) {
        Point screenResolution = configManager.getScreenResolution();
        if (framingRect == null) {
            if (screenResolution == null) {
                return null;
            }
            if (camera == null) {
                return null;
            }
            // Square frame, three quarters of the screen width, centered on screen
            int screenWidth = screenResolution.x;
            int frameWidth = screenWidth * 3 / 4;
            int frameHeight = screenWidth * 3 / 4;
            int leftOffset = (screenWidth - frameWidth) / 2;
            int topOffset = (screenResolution.y - frameHeight) / 2;
            framingRect = new Rect(leftOffset + offset, topOffset + offsetTop, leftOffset + frameWidth + offset, topOffset + frameHeight + offsetTop);
            AppLogger.debug("Calculated framing rect: " + framingRect);
        }
        return framingRect;
    }

    public Context getContext() {
        return context;
    }

    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            // Copies the cached screen rect so that scaling leaves framingRect untouched;
            // getFramingRect must already be able to produce a rect here.
            Rect framingRect = new Rect(getFramingRect(ViewfinderView.frameOffsetX, ViewfinderView.frameOffsetY));
            Point cameraResolution = configManager.getCameraResolution();
            Point screenResolution = configManager.getScreenResolution();
            // Horizontal screen positions scale by the camera height and vertical ones by the
            // camera width, mapping a portrait screen onto a landscape preview. Example with a
            // 1080x1920 screen and a 1280x720 camera: left 135 becomes 135*720/1080 = 90, and top
            // 555 becomes 555*1280/1920 = 370.
            int left = (framingRect.left * cameraResolution.y) / screenResolution.x;
            framingRect.left = left;
            int right = (framingRect.right * cameraResolution.y) / screenResolution.x;
            framingRect.right = right;
            int top = (framingRect.top * cameraResolution.x) / screenResolution.y;
            framingRect.top = top;
            int bottom = (framingRect.bottom * cameraResolution.x) / screenResolution.y;
            framingRect.bottom = bottom;
            framingRectInPreview = framingRect;
        }
        return framingRectInPreview;
    }

    /**
     * Does nothing if a camera is already open. Camera.open returns null when there is no
     * back-facing camera, which is turned into an IOException; this.camera is assigned first, so
     * it stays null in that case.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        Camera camera = this.camera;
        if (camera == null) {
            camera = Camera.open();
            this.camera = camera;
            if (camera == null)
                throw new IOException();
            camera.setPreviewDisplay(holder);
            // Resolutions are read from the camera parameters only on the first open in the
            // manager's life, while the desired parameters are applied on every open.
            if (!initialized) {
                initialized = true;
                configManager.initFromCameraParameters(camera);
            }
            configManager.setDesiredCameraParameters(camera);
            CameraLifecycle.start();
        }
    }

    /**
     * Acts only while previewing; the handler and message id are handed to the callback before
     * focusing starts.
     */
    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            camera.autoFocus(autoFocusCallback);
        }
    }

    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            // Continuous callbacks stay registered until stopPreview clears them; one-shot
            // callbacks must be requested again for each frame.
            if (!useOneShotPreviewCallback) {
                camera.setPreviewCallback(previewCallback);
            } else {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }
    }

    public void startPreview() {
        Camera camera = this.camera;
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Returns true when the flash is already in the requested mode or was switched to it. Returns
     * false when there is no camera, no parameters or no flash modes, or when the requested mode
     * is unsupported.
     */
    public boolean setTorch(boolean open) {
        Camera camera = this.camera;
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.size() == 0) {
            return false;
        }
        String flashMode = parameters.getFlashMode();
        if (open) {
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                return true;
            }
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(parameters);
                return true;
            }
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            return true;
        } else {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                this.camera.setParameters(parameters);
                return true;
            }
        }
        return false;
    }

    public void stopPreview() {
        Camera camera = this.camera;
        if (camera != null && previewing) {
            // Only the continuous callback needs clearing, because a one-shot callback unregisters
            // itself after firing.
            if (!useOneShotPreviewCallback) {
                camera.setPreviewCallback(null);
            }
            camera.stopPreview();
            // Clears the stored handlers in both callbacks, so the next requestPreviewFrame or
            // requestAutoFocus must supply them again.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * SDK level parsed from the legacy string field; it is 10000 when that field isn't a number,
     * so an unparsable version counts as newer than any real level.
     */
    static final int sdkInt;

    static {
        int sdk;
        try {
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdk = 10000;
        }
        sdkInt = sdk;
    }
}
