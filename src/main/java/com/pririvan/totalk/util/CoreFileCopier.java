/*
 * Copies each regular file directly inside src whose name contains "core" into dest, creating dest
 * first. Subdirectories are not descended into, and same-named files in dest are overwritten. Any
 * exception ends the run with false, while files already copied stay in place.
 */
package com.pririvan.totalk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoreFileCopier {
    public static boolean copyCoreFiles(String src, String dest) {
        try {
            // 创建目标文件夹
            File destDir = new File(dest);
            destDir.mkdirs();

            // 列出源文件夹内容
            File srcDir = new File(src);
            // listFiles returns null when src is missing or not a directory; the loop then throws
            // NullPointerException, which the catch below turns into false.
            File[] files = srcDir.listFiles();

            // 循环遍历每个文件
            for (File file : files) {
                // 只复制文件名包含 "core" 的文件
                if (file.isFile() && file.getName().contains("core")) {
                    AppLog.debug("file == > " + file.getName());
                    // 复制文件
                    File destFile = new File(dest + "/" + file.getName());
                    copyFile(file, destFile);
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.error("copy ==  " + e);
            return false;
        }
    }

    // 复制单个文件
    private static void copyFile(File src, File dest) throws IOException {
        // 创建输入流和输出流
        try (FileInputStream fis = new FileInputStream(src);
             BufferedInputStream bis = new BufferedInputStream(fis);
             FileOutputStream fos = new FileOutputStream(dest);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            // 复制文件内容
            byte[] buffer = new byte[5 * 1024];
            // read returns the count actually filled, so only len bytes of the 5 KB buffer are
            // written each pass and the last partial block is not padded.
            int len;
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        }
    }
}
