/*
 * Opens files through the standard stream constructors and reports each opened stream and its path
 * to CreativeInfoManager under one fixed package-name string. A constructor failure throws
 * FileNotFoundException before any tracking happens.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PersonalyFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException{
        Logger.d("PersonalyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/PersonalyFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        return CreativeInfoManager.trackFileOutputStream("ly.persona.sdk", file.getPath(), fileOutputStream);
    }

    public static FileOutputStream fileOutputStreamCtor(String name) throws FileNotFoundException{
        Logger.d("PersonalyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/PersonalyFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");
        // The name is passed to tracking exactly as given, whereas the File overload passes
        // file.getPath().
        return CreativeInfoManager.trackFileOutputStream("ly.persona.sdk", name, new FileOutputStream(name));
    }

    public static FileInputStream fileInputStreamCtor(String name) throws FileNotFoundException{
        Logger.d("PersonalyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/PersonalyFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        FileInputStream fileInputStream = new FileInputStream(name);
        // The caller gets the stream created here, and the tracking call is only a side effect.
        // The output-stream methods instead return what trackFileOutputStream returns.
        CreativeInfoManager.trackFileInputStream("ly.persona.sdk", fileInputStream, name);
        return fileInputStream;
    }

}
