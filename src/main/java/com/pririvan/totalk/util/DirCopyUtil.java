package com.pririvan.totalk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a directory tree, for the debug screen's database export.
 */
public class DirCopyUtil {

    /**
     * Copies every file under srcPath into dstPath, making directories as needed. Returns whether
     * the whole tree was copied; a missing source gives false.
     */
    public static boolean copyDir(String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.isDirectory()) {
            return false;
        }
        try {
            copy(src, new File(dstPath));
            return true;
        } catch (IOException e) {
            AppLog.error("copyDir error", e);
            return false;
        }
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("cannot make " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
