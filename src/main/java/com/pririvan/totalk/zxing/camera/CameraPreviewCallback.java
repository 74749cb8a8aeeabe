/*
 * Each setHandler call arms a single delivery. The next frame is sent to that handler with arg1
 * and arg2 set to the camera resolution's width and height and obj set to the frame bytes. The
 * handler is then cleared, so later frames are dropped until setHandler is called again.
 */
package com.pririvan.totalk.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Hands a preview frame, with the camera resolution as its size, to the decode handler.
 */
final class CameraPreviewCallback implements Camera.PreviewCallback {

    private final CameraConfigurationManager configManager;
    private final boolean useOneShotPreviewCallback;
    private Handler previewHandler;
    private int previewMessage;

    CameraPreviewCallback(CameraConfigurationManager configManager, boolean useOneShotPreviewCallback) {
        this.configManager = configManager;
        this.useOneShotPreviewCallback = useOneShotPreviewCallback;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();
        // In repeating mode the callback is removed here, so frames stop arriving until it is
        // registered again.
        if (!useOneShotPreviewCallback) {
            camera.setPreviewCallback(null);
        }
        // A frame that arrives before a handler is set, or before a resolution is known, is
        // dropped.
        if (previewHandler != null && cameraResolution != null) {
            Message message = previewHandler.obtainMessage(previewMessage, cameraResolution.x,
                    cameraResolution.y, data);
            message.sendToTarget();
            // One frame per request.
            previewHandler = null;
        }
    }
}
