package com.pririvan.totalk.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;

/**
 * Names the local copy of a picked or shared file: the copy goes into the app's image cache under
 * the file's own display name.
 */
public class FilePathUtils {

    public static final PathHelper pathHelper = new PathHelper();

    public static class PathHelper {

        /**
         * The path in the image cache that the Uri's file is copied to.
         */
        public String getPathFromUri(Uri uri, Context context) {
            String name = null;
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                name = uri.getLastPathSegment();
            }
            if (TextUtils.isEmpty(name)) {
                name = "file_" + System.currentTimeMillis();
            }
            // A display name may hold a path; only its last segment is kept.
            name = new File(name).getName();
            return new File(FileUtil.getImageCacheDir(context), name).getAbsolutePath();
        }

        /**
         * A new empty file at the path, replacing any earlier copy.
         */
        public File createLocalFile(String path) throws java.io.IOException {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
            return file;
        }
    }
}
