/*
 * Gathers the app's storage locations. The cache and files paths come from the app context. The
 * DCIM, Documents, Downloads and Pictures folders are appTag subfolders under external storage,
 * created on first access.
 */
package com.pririvan.totalk.util.file

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.annotation.RequiresApi
import com.pririvan.totalk.App
import java.io.File

/**
 * App所有存储路径
 */
@SuppressLint("StaticFieldLeak")
@RequiresApi(Build.VERSION_CODES.KITKAT)
object AppStorage {
    /**
     * Defaults to the application instance; each path is cached by lazy, so a change affects only
     * paths not yet read.
     */
    var appContext: Context = App.instance()

    /**
     * Folder name appended to each public directory; it must be set before those directories are
     * first read.
     */
    var appTag = "ToTalk"

    /**
     * Falls back to an empty string when the context reports no external cache directory.
     */
    val externalCachePath by lazy(LazyThreadSafetyMode.NONE) { appContext.externalCacheDir?.absolutePath ?: "" }
    val dcimDir by lazy(LazyThreadSafetyMode.NONE) { createDirectory(sdcardDir + "/" + Environment.DIRECTORY_DCIM + "/" + appTag + "/") }
    val documentsDir by lazy(LazyThreadSafetyMode.NONE) { createDirectory(sdcardDir + "/" + Environment.DIRECTORY_DOCUMENTS + "/" + appTag + "/") }
    val downloadsDir by lazy(LazyThreadSafetyMode.NONE) { createDirectory(sdcardDir + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appTag + "/") }
    val picturesDir by lazy(LazyThreadSafetyMode.NONE) { createDirectory(sdcardDir + "/" + Environment.DIRECTORY_PICTURES + "/" + appTag) }
    val filesPath by lazy(LazyThreadSafetyMode.NONE) { appContext.filesDir?.absolutePath ?: "" }
    val sdcardDir: String by lazy(LazyThreadSafetyMode.NONE) { Environment.getExternalStorageDirectory().absolutePath }

    /**
     * Creates only the last folder of the path if absent, then returns the File for it.
     */
    fun createDirectory(path: String): File {
        val old = File(path)
        if (!old.exists()) old.mkdir()
        return old
    }
}
