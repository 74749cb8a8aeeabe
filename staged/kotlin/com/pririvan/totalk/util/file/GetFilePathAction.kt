package com.pririvan.totalk.util.file

import com.pririvan.totalk.util.AppLogger
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * This Action copies a file from a remote source to a local file.
 *
 * It first copies the file to local storage and sets the provided [result] with the absolute path of the copied file.
 * If the copy operation fails, it will log an error message. The remote stream is closed afterwards.
 *
 * @property result Receives the absolute path of the copied file when the copy operation succeeds.
 * @property localFile The local file to which the remote file will be copied.
 * @property remoteFile The input stream of the remote file to be copied.
 */
class GetFilePathAction(
    private val result: Ref.ObjectRef<String>,
    private val localFile: File,
    private val remoteFile: InputStream?
) {
    private class CopyRemoteFileAction(
        private val remoteFile: InputStream?,
        private val localFile: File
    ) {
        suspend fun invoke() = KtFileUtils.copyToFile(remoteFile, localFile)
    }

    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        // The copy is awaited at once, so the result check below always sees a finished copy.
        val copyResult = async { CopyRemoteFileAction(remoteFile, localFile).invoke() }.await()

        if (copyResult) {
            AppLogger.info("[File Utils] Copy successful")
            // On failure result keeps whatever value it already held.
            result.element = localFile.absolutePath
        } else {
            AppLogger.error("[File Utils] Copy failed")
        }
        // Closed after the copy whether it succeeded or failed; a null stream is simply skipped.
        remoteFile?.close()
    }
}
