/*
 * Writes a Base64 string's decoded bytes to a path only when nothing exists there yet, so an
 * existing file is kept as is.
 */
package com.beltanex.base;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

abstract class FileExtractor {

    protected void extractIfMissing(String key, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            writeDecodedFile(key, path);
        }
    }

    private void writeDecodedFile(String key, String targetPath) throws Exception {
        // Malformed Base64 throws IllegalArgumentException before the file is opened.
        byte[] data = Base64.decode(key, Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(targetPath);
        out.write(data);
        out.flush();
        out.close();
    }
}
