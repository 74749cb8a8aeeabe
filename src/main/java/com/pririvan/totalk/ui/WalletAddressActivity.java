/*
 * Shows the account's deposit address as text and as a QR code, with a copy button and a link to a
 * web page. It starts from the address cached in AppConfig, then asks the server. A reply caches
 * the new address and draws its QR code in a background QrTask; an error falls back to the cached
 * address. QrTask holds the activity weakly and checks that it is alive before and after encoding.
 * It then sets the image and the styled address text and hides the loading indicator.
 */
package com.pririvan.totalk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.DctAddressVO;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.TreeMap;

import okhttp3.Call;

public class WalletAddressActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Starts as the cached address and is replaced by the server value. Copy, showQrCode and
     * QrTask all read it.
     */
    private String address;
    private ImageView qrImage;
    private TextView addressView;
    private TextView descView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_wallet_address);
        qrImage = findViewById(R.id.code_img);
        addressView = findViewById(R.id.code_tv);
        descView = findViewById(R.id.recharge_desc);

        TextView lookReasonTv = findViewById(R.id.look_reason);
        Button copyAddressBtn = findViewById(R.id.copy_address_btn);

        copyAddressBtn.setOnClickListener(this);
        lookReasonTv.setOnClickListener(this);

        // Loading the cached value first lets copying and the error fallback work before, or
        // without, a server reply.
        address = AppConfig.getInstance().getBalanceAddress(this);

        loadAddress();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.copy_address_btn:

                // An empty address is refused with a toast instead of copying.
                if (TextUtils.equals("", address) || TextUtils.isEmpty(address)) {
                    ToastUtils.showToast(R.string.copy_error);
                    return;
                }
                //Creates a new text clip to put on the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("message", address);

                // The success toast shows only when a clipboard service was returned and the clip
                // was set.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    ToastUtils.showToast(R.string.copy_success);
                }
                break;
            case R.id.look_reason:
                Api.openWebView(this,ApiUrls.getLookReasonUrl(this));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
           finish();
           return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void loadAddress() {
        TreeMap<String,String> params = new TreeMap<>();
        params.put("accountId",AppConfig.getInstance().getAccountId(this));
        ((PostBuilder)Api.getPostBuilder().url(ApiUrls.getDctAddressUrl(this))).addParams(this,params).execute(new JsonCallback<DctAddressVO>(this, DctAddressVO.class) {

            @Override
            public void onSuccess(DctAddressVO dctAddressVO) {
                super.onSuccess(dctAddressVO);

                // Overwrites the cached value even when the server sends an empty address;
                // showQrCode then shows the placeholder.
                address = dctAddressVO.getDctAddress();
                descView.setText(dctAddressVO.getDesc());

                if(!TextUtils.isEmpty(address)) {
                    AppConfig.getInstance().setBalanceAddress(WalletAddressActivity.this,address);
                    new QrTask(WalletAddressActivity.this).execute(new String[]{address});
                } else {
                    showQrCode();
                }

                // A successful reply records the trade password as configured ("Y").
                AppConfig.getInstance().setTradePwdConfigured(WalletAddressActivity.this,"Y");
            }

            @Override
            public void onError(ApiException ex) {
               // Either of these two error codes records "N" for the trade password setting.
               if (TextUtils.equals("91107", ex.getCode()) || TextUtils.equals("91108", ex.getCode())) {
                   AppConfig.getInstance().setTradePwdConfigured(WalletAddressActivity.this,"N");
               }

                // onSuccess did not run, so the address is still the cached one, and its QR code
                // or the placeholder is shown.
                showQrCode();
                ToastUtils.showToast(ex.getMessage());
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                super.onFailure(call, e);
                // A network failure only hides loading and leaves the QR image and address text as
                // they were.
                hideLoading();
            }

            @Override
            public void onStart() {
                showLoading();
            }
        });
    }

    /**
     * An empty address shows the placeholder image. Otherwise it draws the QR code from the
     * address stored in AppConfig, which on these paths matches the field.
     */
    public void showQrCode() {
        if(TextUtils.isEmpty(address)){
            qrImage.setImageResource(R.drawable.defult_code_img);
            hideLoading();
        } else {
            showLoading();
            new QrTask(this).execute(new String[]{AppConfig.getInstance().getBalanceAddress(this)});
        }
    }

    /**
     * Encodes the text as a UTF-8 QR code on a square two-thirds of the screen width, for example
     * 720×720 on a 1080-pixel screen. It trims the white margin, then paints set modules opaque
     * black and the rest opaque white.
     */
    public Bitmap createQrCode(String address) throws WriterException {

        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        //内容所使用编码
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        //生成二维码  宽度2/3 * 屏幕宽度
        BitMatrix matrix = new MultiFormatWriter().encode(address, BarcodeFormat.QR_CODE, 2*getResources().getDisplayMetrics().widthPixels/3,
                2*getResources().getDisplayMetrics().widthPixels/3, hints);

        matrix = cropMatrix(matrix);

        // These are the cropped sizes, which are smaller than the requested square.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Pixels are row-major, so (x, y) is stored at y*width+x.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 剪除二维码四周的空白区域
     */
    private BitMatrix cropMatrix(BitMatrix matrix) {
        // Returns left, top, width and height of the smallest box holding all set bits.
        int[] enclosingRectangle = matrix.getEnclosingRectangle();
        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];

        // Copies each bit from the box into a new matrix of the box's size, shifted so the box
        // starts at (0, 0).
        BitMatrix newMatrix = new BitMatrix(width, height);
        newMatrix.clear();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (matrix.get(left + x, top + y)) {
                    newMatrix.set(x, y);
                }
            }
        }

        return newMatrix;
    }

    /**
     * Builds the QR bitmap off the UI thread, then shows it in onPostExecute on the UI thread.
     */
    private static class QrTask extends AsyncTask{
        /**
         * A weak reference, so a pending task does not keep a closed activity alive.
         */
        private WeakReference<WalletAddressActivity> activityRef;
        QrTask(WalletAddressActivity activity){
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // execute is called with a String[], so the varargs array really is a String[] and the
            // cast holds.
            return generateQr((String[])params);
        }

        protected Bitmap generateQr(String ... params)  {
            try {
                WalletAddressActivity activity = activityRef.get();

                // Skips encoding when the activity has already closed.
                if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                    return null;
                }

                return activity.createQrCode(params[0]);
            } catch (WriterException e) {
                Logger.error("MyAsyncTask: "+e.getMessage());
                return null;
            }
        }

        private void applyStyle(SpannableStringBuilder spannableString, int start, int end){
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#19b4f5")),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(14,true),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }


        @Override
        protected void onPostExecute(Object bitmap) {
            // Runs on the UI thread, where views may be changed.
            showQr((Bitmap)bitmap);
        }

        protected void showQr(Bitmap bitmap){
            super.onPostExecute(bitmap);

            WalletAddressActivity activity = activityRef.get();

            // Checked again because the activity may have closed while the bitmap was being built.
            if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                return ;
            }
            // A failed bitmap shows the placeholder image.
            if (bitmap != null) {
                activity.qrImage.setImageBitmap(bitmap);
                activity.hideLoading();
            } else {
                activity.qrImage.setImageResource(R.drawable.defult_code_img);
                activity.hideLoading();
            }

            try {
                // Highlights the characters at indices 2 to 5 and the last four. An address that
                // is null or too short throws, and the catch shows it as plain text.
                SpannableStringBuilder spannableString = new SpannableStringBuilder(activity.address);
                applyStyle(spannableString,2,6);
                applyStyle(spannableString,spannableString.length()-4,spannableString.length());
                activity.addressView.setText(spannableString);
            } catch (Exception e){
                activity.addressView.setText(activity.address);
                e.printStackTrace();
            }

        }
    }
}
