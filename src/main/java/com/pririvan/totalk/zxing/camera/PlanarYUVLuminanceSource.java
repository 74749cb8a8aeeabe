/*
 * Rows are taken from the first dataWidth × dataHeight bytes, which hold the Y plane row by row;
 * the bytes after it are never read. crop builds a new source on the same array, adding its
 * offsets to this source's left and top, so nested crops stay in full-frame coordinates.
 */
package com.pririvan.totalk.zxing.camera;

import com.google.zxing.LuminanceSource;

/**
 * The luminance (Y) plane of a YUV camera frame, cropped to the framing rect in preview
 * coordinates; the decoder reads only this part of the frame.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

    private final byte[] yuvData;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
                                     int width, int height) {
        super(width, height);
        // Only the right and bottom edges are checked; with dataWidth 640 and left 100, a width of
        // 540 passes and 541 throws.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // The caller's buffer is reused when it is long enough, and any bytes past width keep
        // their old values.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Crop row y starts at (y + top) × dataWidth + left; with top 10, left 20 and dataWidth
        // 640, row 0 begins at byte 6420.
        System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        byte[] matrix = new byte[width * height];
        int inputOffset = top * dataWidth + left;
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, inputOffset, matrix, y * width, width);
            // Advances one full frame row for each crop row, skipping the bytes outside the crop.
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        return new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, this.left + left,
                this.top + top, width, height);
    }
}
