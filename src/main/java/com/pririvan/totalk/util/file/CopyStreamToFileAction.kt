package com.pririvan.totalk.util.file

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class that copies the contents of an input stream to a specified file.
 *
 * This class encapsulates the logic for copying data from the provided [InputStream] to
 * the specified [File], using a buffer.
 *
 * @property destFile The file where the contents of the input stream will be copied to.
 * @property inputStream The input stream from which the data will be read.
 */
class CopyStreamToFileAction(
    private val destFile: File,
    private val inputStream: InputStream
) {
    suspend fun invoke() = withContext(Dispatchers.IO) {
        // The destination is truncated on open and closed by use; the input stream is left open
        // for the caller.
        FileOutputStream(destFile).use { outputStream ->
            val buffer = ByteArray(4096) // Buffer to hold data chunks
            var length: Int
            // Stops only when read returns -1; each chunk writes exactly the bytes read, never the
            // whole buffer.
            while (inputStream.read(buffer).also { length = it } >= 0) {
                outputStream.write(buffer, 0, length) // Write to the file
            }
        }
    }
}
