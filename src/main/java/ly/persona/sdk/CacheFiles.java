package ly.persona.sdk;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;

public final class CacheFiles {

    public static String readIndexHtml(File htmlFile){
        File indexFile = indexFileOf(htmlFile);
        if(indexFile.exists()){
            return toFileUrl(indexFile);
        }
        return "";
    }

    public static File popupOffersDir() {
        File file= new File(AdSdk.getAppContext().getExternalCacheDir(), "/persona/popup_offers/");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static String toFileUrl(File fileUrl){
        String extension = "file://";

        if(fileUrl.exists()){
            Uri uri = Uri.fromFile(fileUrl);
            return extension + uri.getPath();
        }

        return null;
    }

    public static String getLastPathSegment(String url){
        return url.substring(url.lastIndexOf("/"), url.length());
    }

    /**
     * Replaces the file's contents with the line followed by a line separator.
     */
    public static boolean overwriteInDir(String line, File dirFile, String fileName){
        return writeFileInDir(line, dirFile, fileName, true);
    }

    /**
     * Returns false for a null path or when creation or writing fails, and true otherwise. With
     * overwrite the old file is deleted first. The writer then opens in append mode and adds the
     * line and a newline.
     */
    public static boolean writeLine(String line, File filePath, boolean overwrite) {

        if(filePath == null){
            return false;
        }

        if (filePath.exists() && overwrite) {
            filePath.delete();
        }

        // Starts as true, so appending to a file that already exists counts as success.
        // createNewFile returns false if the file appeared in the meantime.
        boolean newFile = true;
        if (!filePath.exists()) {
            try {
                newFile = filePath.createNewFile();
            } catch (Throwable t) {
                newFile = false;
                t.printStackTrace();
            }
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filePath, true));
            out.append(line);
            out.newLine();
            // Closing here flushes the buffer. The second close in finally has no effect on an
            // already closed BufferedWriter.
            out.close();
        } catch (Throwable t) {
            newFile = false;
            t.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return newFile;
    }

    /**
     * Creates the directory and any missing parents before writing.
     */
    public static boolean writeFileInDir(String line, File dirFile, String fileName, boolean overwrite){
        File filePath = new File(dirFile, fileName);

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return writeLine(line, filePath, overwrite);
    }


    public static File webCacheDir() {
        File file= new File(AdSdk.getAppContext().getExternalCacheDir(), "/persona/web/");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Uses the given string both as a subfolder name and as the file name, so "abc" maps to
     * videos/abc/abc.
     */
    public static File videoFile(String videoUrl) {

        String fileName = videoUrl;
        File videoFile = new File(videosDir() + File.separator + fileName, fileName);

        videoFile.exists();

        return videoFile;
    }

    public static Uri videoUri(String videoUrl) {

        return Uri.fromFile(videoFile(videoUrl));
    }

    public static File videosDir() {
        File file= new File(AdSdk.getAppContext().getExternalCacheDir(), "/persona/videos/");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static File indexFileOf(File rootFolder){
        return new File(rootFolder,"index.html");
    }

    /**
     * Joins the lines with "\n" using the platform default charset and trims the result. If
     * reading fails partway, it returns the text read so far, untrimmed, or "" if the file could
     * not be opened.
     */
    public static String readText(File file) {
        String text = "";
        FileInputStream fisTargetFile = null;
        try {
            fisTargetFile = new FileInputStream(file);
            Reader reader = new InputStreamReader(fisTargetFile);
            BufferedReader buffreader = new BufferedReader(reader);
            String line;
            while ((line = buffreader.readLine()) != null) {
                text += line + "\n";
            }

            buffreader.close();
            return text.trim();

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (fisTargetFile != null) {
                try {
                    fisTargetFile.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return text;
    }

    public static File nativeDir() {
        File file= new File(AdSdk.getAppContext().getExternalCacheDir(), "/persona/native/");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Each folder accessor recreates its folder just before it is deleted, so after this call the
     * folders themselves are gone as well.
     */
    public static void clearWebAndVideos(){
        deleteRecursively(webCacheDir());
        deleteRecursively(videosDir());
    }

    /**
     * Deletes children first, because File.delete removes only empty directories. Failures to
     * delete are ignored.
     */
    public static void deleteRecursively(File filePath) {

        if(filePath.isDirectory()) {
            File[] files = filePath.listFiles();

            for(File file: files) {
                deleteRecursively(file);
            }
        }

        filePath.delete();
    }

    public static void clearNative(){
        deleteRecursively(nativeDir());
    }

    public static void clearPopupOffers(){
        deleteRecursively(popupOffersDir());
    }
}
