/*
 * Downloads a bzip2-compressed tar of the Parakeet speech model to a temporary archive file,
 * reporting progress as it goes, then unpacks it into a fixed folder under the given parent.
 * downloadAndExtract calls extractTarBz2 once the transfer ends. Extraction succeeds only if
 * SidePlusParakeetStt.isModelDirReady then finds the four model files. Both methods block the
 * calling thread, log the cause of any failure, and return null.
 */
package com.brivotix.app

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import java.io.File
import java.util.concurrent.TimeUnit

object SidePlusParakeetModel {
    private const val LOG_TAG = "SidePlusParakeet"

    /**
     * Names the folder at the top of the archive and also the installed model folder, so
     * defaultModelDir and the path stripping in extractTarBz2 both depend on it.
     */
    const val ARCHIVE_TOP_DIR = "sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8"

    const val DEFAULT_DOWNLOAD_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/" +
            "sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8.tar.bz2"

    fun defaultModelDir(parent: File): File =
        File(parent, ARCHIVE_TOP_DIR)

    fun downloadAndExtract(
        url: String,
        destParent: File,
        onProgress: ((Float, Long, Long, String) -> Unit)? = null,
    ): File? {
        destParent.mkdirs()
        val archive = File(destParent, "parakeet-download.tar.bz2")
        // A zero read timeout turns off OkHttp's per-read limit, so a slow transfer of the large
        // archive is not cut off; only connecting is limited, to 30 seconds.
        val client =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        try {
            val request = Request.Builder().url(url).build()
            // Starts at 1 and is floored at 1 so the progress division never divides by zero; when
            // the server sends no length (contentLength is -1), every fraction clamps to 1.
            var totalBytes = 1L
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(LOG_TAG, "download HTTP ${response.code}")
                    return null
                }
                val body = response.body ?: return null
                totalBytes = body.contentLength().coerceAtLeast(1L)
                body.byteStream().use { input ->
                    archive.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Called after every chunk of up to 64 KiB; for example, 32 MiB read
                            // of a 128 MiB body gives 0.25.
                            onProgress?.invoke(
                                (downloaded.toFloat() / totalBytes).coerceIn(0f, 1f),
                                downloaded,
                                totalBytes,
                                "download",
                            )
                        }
                    }
                }
            }
            // Signals the switch to the extract phase; extraction itself reports no further
            // progress.
            onProgress?.invoke(
                1f,
                totalBytes,
                totalBytes,
                "extract",
            )
            val modelDir = extractTarBz2(archive, destParent)
            try {
                archive.delete()
            } catch (_: Exception) {
            }
            return modelDir
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "download failed: ${e.message}", e)
            try {
                archive.delete()
            } catch (_: Exception) {
            }
            return null
        }
    }

    fun extractTarBz2(
        archiveFile: File,
        destParent: File,
    ): File? {
        if (!archiveFile.isFile) return null
        destParent.mkdirs()
        // Wipes any earlier install at this path first, so an extraction that throws leaves no
        // model folder rather than a mix of old and new files.
        val targetDir = defaultModelDir(destParent)
        return try {
            if (targetDir.exists()) {
                targetDir.deleteRecursively()
            }
            targetDir.mkdirs()
            TarArchiveInputStream(BZip2CompressorInputStream(archiveFile.inputStream().buffered())).use { tar ->
                var entry = tar.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        var relativePath = entry.name.replace('\\', '/').trim('/')
                        // Drop the archive's top-level folder so files sit directly in targetDir.
                        val prefix = "$ARCHIVE_TOP_DIR/"
                        relativePath =
                            when {
                                relativePath.startsWith(prefix) -> relativePath.removePrefix(prefix)
                                relativePath.contains('/') -> relativePath.substringAfter('/')
                                else -> relativePath
                            }
                        if (!relativePath.isBlank()) {
                            val out = File(targetDir, relativePath)
                            // Skips, without an error, entries whose resolved path escapes
                            // targetDir, such as a/../../x, which becomes ../x.
                            if (out.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                                out.parentFile?.mkdirs()
                                // The tar stream reads only to the end of the current entry, so
                                // copyTo writes exactly that file's bytes.
                                out.outputStream().use { tar.copyTo(it) }
                            }
                        }
                    }
                    entry = tar.nextEntry
                }
            }
            // Even when extraction raises no error, the result is null if a required file is
            // missing, and the folder is then left in place.
            if (SidePlusParakeetStt.isModelDirReady(targetDir.absolutePath)) targetDir else null
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "extract failed: ${e.message}", e)
            try {
                targetDir.deleteRecursively()
            } catch (_: Exception) {
            }
            null
        }
    }
}
