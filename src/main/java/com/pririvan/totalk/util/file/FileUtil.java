/*
 * Moves bytes between assets, content streams and app-private files, deletes directory trees, and
 * picks an image cache directory. copyUriToLocalPath resolves a target through
 * FilePathUtils.PathHelper and fills it via copyStreamToFile, which closes the stream it is
 * handed.
 */
package com.pririvan.totalk.util.file;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.pririvan.totalk.App;
import com.pririvan.totalk.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the bundled asset to files/fycloudfcn unless a non-empty file already there has a
     * length equal to the stream's available() count. Otherwise the old file is deleted and
     * rewritten. I/O errors propagate to the caller, and the finally block closes both streams.
     */
    public static void copyFactoryConfig() throws Exception {
        // 查找并拷贝配置文件
        String outFileName = App.instance().getFilesDir().getAbsolutePath() + "/fycloudfcn";
        File configFile = new File(outFileName);
        InputStream myInput = App.instance().getAssets().open("fyfactory");
        if (myInput == null) return;

        // 验证配置文件
        int inputFileLength = myInput.available();
        AppLogger.debug("factory_config myInput: " + inputFileLength);
        if (configFile.exists()) {
            long filelength = configFile.length();
            AppLogger.debug("factory_config file: " + filelength);
            if (filelength != 0 && inputFileLength == filelength) {
                myInput.close();
                return;
            }
            configFile.delete();
        }

        // 拷贝配置文件
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outFileName);
            AppLogger.debug("factory_config outFileName: " + outFileName);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, bytesRead);
            }
            myOutput.flush();
        } finally {
            // 关闭流
            myInput.close();
            if (myOutput != null) {
                myOutput.close();
            }
        }
    }

    /**
     * Truncates target and fills it in 1 KB chunks. It returns true only when the copy reaches end
     * of stream, and an IOException is logged and yields false. Both streams are closed either
     * way, so callers must not reuse inputStream.
     */
    public static boolean copyStreamToFile(File target, InputStream inputStream) {
        // Lets the calling thread write to disk below without StrictMode flagging a disk-write
        // violation.
        StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int len = inputStream.read(buffer);
                if (len == -1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            AppLogger.error("Error copying resource contents to temp file: " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                AppLogger.error("Error copying resource close e: " + e);
            }
            try {
                inputStream.close();
            } catch (Exception e) {
                AppLogger.error("Error copying resource close e: " + e);
            }
        }
        return false;
    }

    /**
     * Works depth-first: children go before their directory, because File.delete does not remove a
     * non-empty directory. A missing path is a no-op.
     */
    public static void deleteRecursively(String path) {
        File file = new File(path);

        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }

        for (String child : file.list()) {
            deleteRecursively(path + File.separator + child);
        }

        file.delete();
    }

    public static File getImageCacheDir(Context context) {
        String imageCacheDir;
        // The external cache is used only when storage is mounted and the device runs below
        // Android 10. Otherwise, or when no external cache dir is returned, the internal cache is
        // used. The Img_Cache subfolder is created on first call.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File cacheDir = context.getExternalCacheDir();
            imageCacheDir = cacheDir == null ? context.getCacheDir().getPath() : cacheDir.getPath();
        } else {
            imageCacheDir = context.getCacheDir().getPath();
        }
        File file = new File(imageCacheDir, "Img_Cache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String copyUriToLocalPath(Context context, Uri fileUri) {
        FilePathUtils.PathHelper pathHelper = FilePathUtils.pathHelper;
        String uri = pathHelper.getPathFromUri(fileUri, context);
        File localFile;
        try {
            localFile = pathHelper.createLocalFile(uri);
            // The local path is returned even when copyStreamToFile reports false, since that
            // result only goes to the log. Any exception while resolving, creating or opening
            // returns null.
            boolean result = copyStreamToFile(localFile, context.getContentResolver().openInputStream(fileUri));
            AppLogger.info("[File Utils] Trying to copy file from " + fileUri.toString() + " to local file " + localFile.getAbsolutePath() + " success: " + result);
            return localFile.getAbsolutePath();
        } catch (Exception e) {
            AppLogger.error("[File Utils] Copy failed e:" + e);
        }
        return null;
    }
}
