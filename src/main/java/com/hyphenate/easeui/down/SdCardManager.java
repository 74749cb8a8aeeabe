/*
 * Copies a local media file into shared storage and reports where it went. The constructor fixes a
 * file name and a MIME type, and that type picks the MediaStore collection, the row values and the
 * legacy folder; it is matched exactly against the three TYPE_ constants. On Android 10 and above,
 * saveMediaToSdCard inserts a MediaStore row, streams the file into it and keeps the row's Uri in
 * mediaUri for getMediaUriFromSdCard. Below that, it writes a file under external storage and asks
 * the media scanner to index it. On Android 10+, call saveMediaToSdCard before
 * getMediaUriFromSdCard, or the latter returns null.
 */
package com.hyphenate.easeui.down;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.easeui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SdCardManager {
    public static final String TAG = "SdCardManager";

    /**
     * Built once, when the class loads, from the external storage root; only the pre-Android 10
     * path uses these, joining them with fileName.
     */
    public static final String SAVE_PATH_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Image";
    public static final String SAVE_PATH_AUDIO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Music/ToTalk";
    public static final String SAVE_PATH_VIDEO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Video/ToTalk";

    public static final String TYPE_IMAGE = "image/jpeg";
    public static final String TYPE_AUDIO = "audio/mpeg";
    public static final String TYPE_VIDEO = "video/mp4";


    private Context context;
    private String fileName;
    private String miniType;
    public final static int BUFFER_SIZE = 4096;
    /**
     * Written by saveMediaToSdCard on Android 10+ and read by getMediaUriFromSdCard; it holds the
     * result of the last insert on this instance, which may be null.
     */
    private Uri mediaUri = null;

    /**
     *
     * @param context context
     * @param fileName e.g. 1637898328842.jpg, voice.mp3, testvideo.mp4
     * @param miniType e.g. image/jpeg, audio/mpeg, video/mp4
     */
    public SdCardManager(Context context, String fileName, String miniType) {
        this.context = context;
        this.fileName = fileName;
        this.miniType = miniType;
    }

    /**
     * Builds the MediaStore row for the exact MIME type: display name, type, and a RELATIVE_PATH
     * under DCIM, Music/ToTalk or Movies/ToTalk; any other type gives null. RELATIVE_PATH exists
     * only from Android 10, the only branch that calls this. miniType must be non-null, since
     * equals is called on it.
     */
    private ContentValues getContentValuesByMiniType(){
        if (miniType.equals(TYPE_IMAGE)){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, miniType);
            values.put(MediaStore.Images.Media.DESCRIPTION, "This is a picture");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            return values;
        }else if (miniType.equals(TYPE_AUDIO)){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, miniType);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/ToTalk");
            return values;
        }else if (miniType.equals(TYPE_VIDEO)){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, miniType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/ToTalk");
            return values;
        }else {
            return null;
        }
    }

    /**
     * Opens the app asset whose name equals fileName; the caller owns the stream and must close
     * it.
     */
    private InputStream getInputStreamFromAssets() throws IOException {
        AssetManager am = context.getResources().getAssets();
        return am.open(fileName);
    }

    /**
     * Legacy folder for the type, using the same exact-match rule, with the empty string for any
     * other type.
     */
    private String getSavePathByMiniType(){
        if (miniType.equals(TYPE_IMAGE)){
            return SAVE_PATH_IMAGE;
        }else if (miniType.equals(TYPE_AUDIO)){
            return SAVE_PATH_AUDIO;
        }else if (miniType.equals(TYPE_VIDEO)){
            return SAVE_PATH_VIDEO;
        }else {
            return "";
        }
    }

    private Uri getUriByMiniType(){
        if (miniType.equals(TYPE_IMAGE)){
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }else if (miniType.equals(TYPE_AUDIO)){
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }else if (miniType.equals(TYPE_VIDEO)){
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }else {
            return null;
        }
    }

    /**
     * Below Android 10 the Uri is rebuilt from the folder and fileName without checking that the
     * file exists, so it is returned whether or not a save has happened.
     */
    public Uri getMediaUriFromSdCard(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            //Android 10
            return mediaUri;
        }else {
            //below Android 10
            File dir = new File(getSavePathByMiniType());
            File file = new File(dir, fileName);
            return Uri.fromFile(file);
        }
    }

    /**
     * A string starting with "+1010" has every occurrence of that text removed and one "+"
     * prepended, so "+1010123" becomes "+123"; null or empty gives "".
     */
    public String replaceOutCallStart(String phoneNum){
        if (TextUtils.isEmpty(phoneNum)){
            return "";
        }
        if (phoneNum.startsWith("+1010")){
            return "+" + phoneNum.replace("+1010", "");
        }else {
            return phoneNum;
        }
    }

    /**
     * A name starting with "+10651065" is replaced by the localized conference string; other names
     * pass through, and null or empty gives "".
     */
    public String getConferenceName(String conferenceName){
        if (TextUtils.isEmpty(conferenceName)){
            return "";
        }
        if (conferenceName.startsWith("+10651065")){
            return context.getString(R.string.conference);
        }else {
            return conferenceName;
        }
    }

    public String saveMediaToSdCard(File file) {
        String savePath = "";
        try {
            Log.d(TAG, "------ saveMediaToSdCard  miniType: " + miniType);
            //1、创建ContentValues对象操作数据库
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Android 10
                ContentValues contentValues = getContentValuesByMiniType();
                ContentResolver contentResolver = context.getContentResolver();
                // mediaUri is assigned before the copy, so it stays set to the new row even if the
                // copy below throws.
                mediaUri = contentResolver.insert(getUriByMiniType(), contentValues);
                Log.d(TAG, "------ saveMediaToSdCard  mediaUri: " + mediaUri);
                if (mediaUri != null) {
                    //2、获取输出流，读取媒体资源
                    try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(mediaUri, "w");
                         FileOutputStream outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                         InputStream inputStream = new FileInputStream(file)) {
                        int len;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // Only len bytes are written each time, since the last read may be
                        // partial: a 10000-byte file copies as 4096, 4096 and 1808.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                    }
                    // The audio path uses the name after getConferenceName and then
                    // replaceOutCallStart; the video path keeps file.getName() unchanged.
                    String result = replaceOutCallStart(getConferenceName(file.getName()));
                    //return media name
                    if (miniType.equals(TYPE_AUDIO)){
                        savePath = Environment.DIRECTORY_MUSIC  + "/ToTalk/" +  result;
                    }else if (miniType.equals(TYPE_VIDEO)){
                        savePath = Environment.DIRECTORY_MOVIES  + "/ToTalk/" +  file.getName();
                    }
                    return savePath;
                }

            }else {
                //below Android 10
                File parentFile = new File(getSavePathByMiniType());
                if (!parentFile.exists()){
                    parentFile.mkdirs();
                }
                File saveFile = new File(parentFile, fileName);
                try (FileOutputStream outputStream = new FileOutputStream(saveFile);
                     InputStream inputStream = new FileInputStream(file)) {
                    int len;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                }
                Uri uri = Uri.fromFile(saveFile);
                // Asks the media scanner to index the new file so media apps can list it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                //return file uri
                savePath = uri.toString();
                return savePath;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "------ save Exception : " + e.getMessage());
        }
        return savePath;
    }

}
