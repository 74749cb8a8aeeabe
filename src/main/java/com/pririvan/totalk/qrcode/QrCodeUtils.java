/*
 * Decodes QR codes with ZXing, either from raw YUV frames or from an image file. A file is decoded
 * downsampled to roughly 256 pixels per side, then converted from ARGB into NV21-ordered YUV (a Y
 * plane followed by interleaved V and U) in a static buffer that is reused. ZXing's luminance
 * source reads only the Y bytes. Because the buffer is shared, an array returned by bitmapToYuv is
 * overwritten by the next call.
 */
package com.pririvan.totalk.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class QrCodeUtils {

    /**
     * Grows only when a larger image needs it and is never shrunk.
     */
    private static byte[] mYuv;

    /**
     * Recycles the bitmap, so the caller must not use it afterwards. The returned array can be
     * longer than the image requires.
     */
    public static byte[] bitmapToYuv(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];

        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        // Rounds each side up to even for the buffer size. For 5x3 that gives 6x4, so 6*4*3/2 = 36
        // bytes.
        int yuvHeight = height % 2 == 0 ? height : (height + 1);
        int yuvWidth = width % 2 == 0 ? width : (width + 1);
        int yuvLength = yuvWidth * yuvHeight * 3 / 2;
        if (mYuv == null || mYuv.length < yuvLength) {
            mYuv = new byte[yuvLength];
        } else {
            // Zeroed on reuse so bytes from a larger earlier image do not remain past this image's
            // data.
            Arrays.fill(mYuv, (byte) 0);
        }
        fillYuv(mYuv, argb, width, height);
        bitmap.recycle();
        return mYuv;
    }

    /**
     * 将argb数据转换为yuv数据
     */
    private static void fillYuv(byte[] yuv, int[] argb, int width, int height) {
        int Y, U, V;
        int B, G, R;
        int P = 0;
        // Chroma starts right after width*height luma bytes, using the real size, not the
        // even-rounded one.
        int Q = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[P] & 0x00ff0000) >> 16;
                G = (argb[P] & 0x0000ff00) >> 8;
                B = (argb[P] & 0x000000ff);
                // Integer BT.601 conversion; + binds tighter than >>, so the sum plus 128 is
                // shifted. White (255,255,255) gives 56228 >> 8 = 219, plus 16 is 235; black gives
                // 16.
                Y = (66 * R + 129 * G + 25 * B + 128 >> 8) + 16;
                U = (-38 * R - 74 * G + 112 * B + 128 >> 8) + 128;
                V = (112 * R - 94 * G - 18 * B + 128 >> 8) + 128;
                Y = Math.max(0, Math.min(Y, 255));
                U = Math.max(0, Math.min(U, 255));
                V = Math.max(0, Math.min(V, 255));
                yuv[P++] = (byte) Y;
                // One V,U pair is taken from the top-left pixel of each 2x2 block, V first, as
                // NV21 stores it.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[Q++] = (byte) V;
                    yuv[Q++] = (byte) U;
                }
            }
        }
    }

    /**
     * Doubles the factor while both halved sides, divided by it, still exceed the target. For
     * 1024x768 at 256x256, 512 and 384 pass at 1 but 512/2 = 256 does not, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片的高宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 计算inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }


    /**
     * 解析出来二维码
     */
    public static Result decodeQrFromYuv(byte[] yuvs, int width, int height) {

        try {
            // 解析二维码
            Hashtable<DecodeHintType, Object> hashTable = new Hashtable<DecodeHintType, Object>();
            hashTable.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hashTable.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hashTable.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

            // Uses the whole frame with no crop and no horizontal flip. yuvs must hold at least
            // width*height luma bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    yuvs, width, height, 0, 0, width, height, false);

            BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            return reader.decode(bitmap, hashTable);
        } catch (ReaderException e1) {
            /* ignore */
        }
        // Null means no QR code was read; any ReaderException ends up here.
        return null;
    }

    /**
     * 本地二维码图片解析
     */
    public static Result decodeQrFromFile(String path) {

        // Keeps decoding cheap: each side is reduced by a power of two while it stays above 256.
        Bitmap bitmap = decodeSampledBitmap(path, 256, 256);

        if(bitmap == null) {
            return null;
        }

        int iw = bitmap.getWidth();
        int ih = bitmap.getHeight();

        int argb[] = new int[iw * ih];
        bitmap.getPixels(argb, 0, iw, 0, 0, iw, ih);

        // bitmapToYuv recycles the bitmap, so it is not touched after this line.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bitmapToYuv(iw, ih, bitmap), iw, ih, 0, 0, iw, ih, false);

        // Uses HybridBinarizer here, while frames go through GlobalHistogramBinarizer.
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints=new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);//优化精度
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); //复杂说明中的汉字识别
        try {
            // No format hint is given, so MultiFormatReader also tries non-QR barcode formats.
            return new MultiFormatReader().decode(bitmap1, hints);

        } catch (NotFoundException e) {
            // When nothing is found, the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return null;

    }

}
