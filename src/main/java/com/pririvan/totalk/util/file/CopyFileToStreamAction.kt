package com.pririvan.totalk.util.file

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class that copies the contents of a file to an output stream.
 *
 * This class uses a file input stream to read the contents of the file specified by the [file] property.
 * The contents are then written to the output stream specified by the [outputStream] property.
 *
 * @property file The file to be copied.
 * @property outputStream The output stream to which the file contents will be written.
 */
class CopyFileToStreamAction(
    private val file: File,
    private val outputStream: OutputStream
) {
    suspend fun invoke() = withContext(Dispatchers.IO) {
        // Only the input stream is closed here; the output stream stays open and remains the
        // caller's to flush and close.
        FileInputStream(file).use { inputStream ->
            val buffer = ByteArray(4096) // Buffer to hold data chunks

            var length: Int
            // read returns -1 only at end of file, so a 10000-byte file is written as 4096, 4096
            // and 1808 bytes.
            while (inputStream.read(buffer).also { length = it } >= 0) {
                outputStream.write(buffer, 0, length) // Write to the OutputStream
            }
        }
    }
}
