/*
 * initFromCameraParameters must run first, because it fills screenResolution and cameraResolution.
 * setDesiredCameraParameters then applies cameraResolution as the preview size, and before init
 * that Point is null. The getters return whatever init found, and before it they return null or 0.
 * For focus, continuous-picture mode wins, auto mode is the fallback, and otherwise the camera
 * keeps its current mode.
 */
package com.pririvan.totalk.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.pririvan.totalk.util.AppLogger;

import java.util.List;

/**
 * Reads the screen size and picks the camera preview size nearest to it, then sets the camera up
 * for scanning: that preview size, portrait orientation and continuous focus where it is offered.
 */
final class CameraConfigurationManager {

    private final Context context;
    private Point screenResolution;
    /**
     * In the camera's landscape layout, width first; chosen by findBestPreviewSize.
     */
    private Point cameraResolution;
    private int previewFormat;
    private String previewFormatString;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // The int format code and the raw "preview-format" parameter string are read separately;
        // the string may be null if the camera does not report it.
        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Kept as the display reports it, unlike the landscape copy made below for matching.
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        // The preview is landscape while the screen is portrait, so the sizes are compared with the
        // screen turned on its side.
        Point screenLandscape = new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
        // For example, a 1080×1920 portrait screen is matched as 1920×1080.
        cameraResolution = findBestPreviewSize(parameters, screenLandscape);
        AppLogger.debug("Screen resolution: " + screenResolution + ", camera resolution: " + cameraResolution);
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A null list from getSupportedFocusModes skips both branches, leaving the focus mode
        // unchanged.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // The preview size and focus mode go to the camera in one setParameters call; a size the
        // camera rejects makes that call throw.
        camera.setParameters(parameters);
        // Rotates only the on-screen preview; the frame bytes keep the landscape cameraResolution
        // layout.
        camera.setDisplayOrientation(90);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    int getPreviewFormat() {
        return previewFormat;
    }

    String getPreviewFormatString() {
        return previewFormatString;
    }

    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // With no supported list, the camera's current preview size is kept as the result.
        if (sizes == null || sizes.isEmpty()) {
            Camera.Size size = parameters.getPreviewSize();
            return new Point(size.width, size.height);
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sum of width and height gaps; against 1920×1080, a 1920×1080 size scores 0 and
            // 1280×720 scores 640 + 360 = 1000.
            long diff = Math.abs(size.width - screen.x) + Math.abs(size.height - screen.y);
            // The strict comparison keeps the earliest size on a tie.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        // best is set on the first pass, since the list is non-empty and every diff is below
        // Long.MAX_VALUE.
        return new Point(best.width, best.height);
    }
}
