/*
 * Fills an address field from a QR code, either by launching the camera scanner or by decoding an
 * image picked from the gallery. The options menu opens a bottom sheet with the two choices. The
 * scanner path returns its text through onActivityResult under request code 11. The gallery path
 * may first ask for storage permission (request 1001), then gets an image URI under request code
 * 1000. That URI is turned into a file path and decoded off the main thread by DecodeQrTask, which
 * writes the text back through setResult.
 */
package com.pririvan.totalk.ui.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.other.CaptureActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.qrcode.QrCodeUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;

public class BaseQrCodeActivity extends BaseActivity implements View.OnClickListener {
	/** 地址输入框 **/
	public EditText mAddressEt;
	public TextView mActionTv;
	public TextInputLayout mTextInputLayout;
	public BottomSheetDialog mBottomSheetDialog;

	/**
	 * Pre-fills the field from the "address" intent extra with the cursor at the end. It builds
	 * the bottom sheet once, so onClick and the menu reuse the same dialog. The views come from
	 * activity_qr_code, so setContentView must run before this.
	 */
	private void initView() {
		String address = getIntent().getStringExtra("address");
		mAddressEt = findViewById(R.id.edit_transfer_address);
		if (!TextUtils.isEmpty(address)) {
			mAddressEt.setText(address);
			mAddressEt.setSelection(address.length());
		}
		Button addressOkBtn = findViewById(R.id.btn_ok);
		mActionTv = findViewById(R.id.action_tv);
		mTextInputLayout = findViewById(R.id.text_input_layout);

		mBottomSheetDialog = new BottomSheetDialog(this);
		View sheetView = getLayoutInflater().inflate(R.layout.dialog_scan, null);
		TextView scan = sheetView.findViewById(R.id.scan_qr_code);
		TextView album = sheetView.findViewById(R.id.album);

		mBottomSheetDialog.setContentView(sheetView);

		addressOkBtn.setOnClickListener(this);
		scan.setOnClickListener(this);
		album.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 is the scanner launched from onClick, and its decoded text arrives ready
		// in the "result" extra.
		if (resultCode == Activity.RESULT_OK && requestCode == 11 && data != null) {
			setResult(data.getStringExtra("result"));
		} else if (resultCode == Activity.RESULT_OK && data != null && requestCode == 1000) {
			// Progress is shown before the path is resolved, so every exit below must dismiss it,
			// either here or in DecodeQrTask.onPostExecute.
			showProgress(getString(R.string.recognizing), false);
			Uri uri = data.getData();
			if (uri == null) {
				dismissProgress();
				return;
			}

			String imagePath = null;
			// A file URI carries the path directly. A content URI needs a MediaStore query for the
			// DATA column, which leaves imagePath null when the cursor is null or has no rows.
			if (URLUtil.isFileUrl(uri.toString())) {
				imagePath = uri.getPath();
			} else {
				String[] proj = {MediaStore.Images.Media.DATA};
				// 获取选中图片的路径
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					}
					cursor.close();
				}
			}

			// A null or empty path ends with a toast instead of a decode.
			if (!TextUtils.isEmpty(imagePath)) {
				// 解析路径所对应的图片的二维码
				new DecodeQrTask(this).execute(imagePath);
			} else {
				dismissProgress();
				ToastUtils.showResId(R.string.find_photo_error);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scan_qr_code:
				// 关闭对话框
				mBottomSheetDialog.dismiss();

				Intent intent = new Intent(this, CaptureActivity.class);
				intent.putExtra("showAlbum", true);
				startActivityForResultCompat(this, intent, 11);
				break;
			case R.id.album:
				// 关闭对话框
				mBottomSheetDialog.dismiss();

				// Before M no runtime check is done, so the picker opens at once. When the
				// permission is missing, opening the picker is deferred to
				// onRequestPermissionsResult under request 1001.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissonCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
					if (permissonCheck != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
						break;
					}
				}
				AppUtils.pickImage(this, 1000);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);

		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_qr_code, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action_qr_code) {
			// 隐藏键盘
			AppUtils.hideKeyboard(this, mAddressEt);

			// 显示底部对话框
			mBottomSheetDialog.show();
		} else {
			return super.onOptionsItemSelected(item);
		}

		// Returning true marks the QR menu item as handled; other items go to the superclass.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array is ignored, and only the first entry is checked because a
		// single permission was requested.
		if (grantResults.length > 0 && requestCode == 1001) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.tip)
						.setMessage(R.string.permission_setting_photo)
						.setPositiveButton(R.string.ok, null)
						.show();

			} else {
				AppUtils.pickImage(this, 1000);
			}
		}
	}

	/**
	 * Replaces the field text and puts the cursor at its end; result must not be null, since
	 * length() is called on it.
	 */
	public void setResult(String result) {
		AppLogger.debug("result == " + result);
		mAddressEt.setText(result);
		mAddressEt.setSelection(result.length());
	}

	public static void startActivityForResultCompat(ComponentActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent starts nothing and produces no result callback.
		if (intent == null) return;
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Holds the activity weakly so a running decode does not keep a closed activity reachable.
	 * Both phases stop early when the activity is gone, finishing or destroyed.
	 */
	private static class DecodeQrTask extends AsyncTask<String, String, Result> {
		private WeakReference<BaseQrCodeActivity> activityRef;

		DecodeQrTask(BaseQrCodeActivity context) {
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected Result doInBackground(String... strings) {
			BaseQrCodeActivity activity = activityRef.get();
			// Returning null here sends onPostExecute into the same checks, so nothing is shown.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;

			return QrCodeUtils.decodeQrFromFile(strings[0]);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			BaseQrCodeActivity activity = activityRef.get();
			// On this early return the progress is not dismissed, which only happens when the
			// activity is already gone or ending.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

			activity.dismissProgress();

			// A null result means no QR text could be read from the image, and it is reported in a
			// dialog instead of changing the field.
			if (result != null) {
				activity.setResult(result.getText());
			} else {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.tip)
						.setMessage(R.string.scan_photo_fail)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		}
	}
}
