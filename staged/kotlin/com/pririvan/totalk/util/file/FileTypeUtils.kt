/*
 * Adds extension and MIME type lookups to File.
 */
package com.pririvan.totalk.util.file

import android.webkit.MimeTypeMap
import java.io.File

/**
 *  File 为 片扩函数
 */

/**
 * File:
 * 获取文件后缀名
 */
val File.extension: String
    get() {
        val fileName = File(this.path).name
        val dotIndex = fileName.lastIndexOf(".")
        // A leading dot is not an extension: "a.tar.gz" gives "gz", while ".nomedia" and "readme"
        // give "".
        return if (dotIndex > 0) fileName.substring(dotIndex + 1) else ""
    }

/**
 * File：
 * 获取文件类型
 */
val File.mimeType: String
    get() {
        // Tries the platform table first, then MimeTypeTable, then the wildcard type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.extension)
            ?: MimeTypeTable.mimeTypeMap[this.extension]
            ?: "*/*"
    }
