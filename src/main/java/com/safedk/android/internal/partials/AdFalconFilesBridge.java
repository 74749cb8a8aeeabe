/*
 * Opens a file for writing with the normal FileOutputStream constructor and returns whatever
 * CreativeInfoManager.trackFileOutputStream gives back for that stream, its path and a fixed
 * package-name string. If the open fails, FileNotFoundException propagates before any tracking
 * happens.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AdFalconFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException{
        Logger.d("AdFalconFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdFalconFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        return CreativeInfoManager.trackFileOutputStream("com.briletix.adfalcon.android.sdk", file.getPath(), fileOutputStream);
    }
}
