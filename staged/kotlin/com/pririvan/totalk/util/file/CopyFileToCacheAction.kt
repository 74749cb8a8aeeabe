package com.pririvan.totalk.util.file

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class that copies a file to a cache file.
 *
 * This class copies the contents of a plain file specified by [plainFilePath] to a cache file
 * specified by [cacheFile]. The result of the copy operation is returned as a Boolean value:
 * - `true` if the copy is successful
 * - `false` if the copy fails
 *
 * @property cacheFile The file where the copied contents will be stored.
 * @property plainFilePath The path of the plain file to be copied.
 */
class CopyFileToCacheAction(
    private val cacheFile: File,
    private val plainFilePath: String
) {
    /**
     * Runs on the IO dispatcher so the blocking file copy stays off the caller's thread; the value
     * of the copy call is what this returns.
     */
    suspend fun invoke() = withContext(Dispatchers.IO) {
        // Opening without append empties any existing cache file first, and use closes it even
        // when the copy throws.
        FileOutputStream(cacheFile).use { outputStream ->
            KtFileUtils.copyFileTo(plainFilePath, outputStream)
        }
    }
}
