/*
 * Shows a local image file in an ImageView sized to fit a reference view. After layout, it reads
 * the image bounds and computes an aspect-preserving target size minus the view's padding. It then
 * decodes the file with power-of-two subsampling in RGB_565 and applies both the size and the
 * bitmap. The layout listener stays attached until a non-zero size has been computed.
 */
package ly.persona.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ImageUtils {


    /**
     * Doubles the sample size while both half-dimensions, divided by it, stay above the request.
     * Example: 4000×3000 requested at 500×500 gives halves 2000×1500. At 1 the step goes to 2, at
     * 2 (1000, 750) it goes to 4, and at 4 (500, 375) the loop stops, so the result is 4 and the
     * bitmap decodes to 1000×750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Makes two passes over the same options: the first fills in only the bounds, and the second
     * decodes. RGB_565 uses 2 bytes per pixel and has no alpha. Returns null if the file cannot be
     * decoded.
     */
    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, String path, int reqWidth, int reqHeight) {


        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);


        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);


        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(path, options);
    }

    public static BitmapFactory.Options getImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Tall images scale from the view's measured height, and other images from its width. If that
     * measure is 0, the other dimension is used. Example: an 800×400 image in a view 600 wide
     * gives 600×300, and 10 px of padding on every side makes it 580×280. A dimension that comes
     * out as 0 is replaced by the image's own size.
     */
    public static int[] computeViewSize(View view, int imgW, int imgH) {
        int h, w;
        boolean tall = imgH > imgW;

        if(tall){
            h = view.getMeasuredHeight();
            w = (int) (h * (float) imgW / imgH);
            if(h==0){
                w = view.getMeasuredWidth();
                h = (int) (w * (float) imgH / imgW);
            }
        }else{
            w = view.getMeasuredWidth();
            h = (int) (w * (float) imgH / imgW);
            if(w==0){
                h = view.getMeasuredHeight();
                w = (int) (h * (float) imgW / imgH);
            }
        }

        w = w - (view.getPaddingLeft() + view.getPaddingRight());
        h = h - (view.getPaddingBottom() + view.getPaddingTop());

        return new int[] { w!=0 ? w : imgW, h!=0 ? h : imgH};
    }

    /**
     * Runs on every global layout until a non-zero size has been computed. The size is set before
     * decoding, so if decoding fails, the exception is printed and the listener is still removed.
     */
    public static void loadImageWhenLaidOut(final ImageView imageView, final View view, final String imagePath){
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = 0; int w = 0;
                try {
                    String filePath = Uri.parse(imagePath).getPath();
                    BitmapFactory.Options options = getImageBounds(filePath);
                    int origH = options.outHeight;
                    int origW = options.outWidth;

                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    int[] computedSize = computeViewSize(view, origW, origH);
                    w = computedSize[0];
                    h = computedSize[1];

                    Bitmap bitmap = decodeSampledBitmap(options, filePath, w, h);

                    Log.d("ViewUtl", "setupImageView() height: " + h + " width: "+w);
                    Log.d("ViewUtl", "setupImage() h: " + bitmap.getHeight() + " w: " +bitmap.getWidth());

                    params.width = w;
                    params.height = h;
                    imageView.setLayoutParams(params);
                    imageView.setImageBitmap(bitmap);

                } catch (Throwable t) {
                    t.printStackTrace();
                }


                if(w!=0 && h!=0){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

}
