/*
 * Exposes the Parakeet model to React Native JavaScript. getModelDir reports where the model lives
 * and whether it is complete. downloadModel fetches and unpacks the model on a background thread
 * while emitting progress events. Both use the same models root, so the path reported by one
 * matches what the other installs.
 */
package com.brivotix.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class SidePlusParakeetModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SidePlusParakeet"

    /**
     * Follows the JavaScript event emitter convention; these do nothing because events are sent
     * whether or not anyone listens.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    private fun modelsRoot(): File {
        // Prefers app-specific external storage and falls back to internal files when
        // getExternalFilesDir returns null because that storage is unavailable.
        val root =
            reactContext.getExternalFilesDir("models")
                ?: File(reactContext.filesDir, "models")
        root.mkdirs()
        return root
    }

    @ReactMethod
    fun getModelDir(promise: Promise) {
        try {
            val dir = SidePlusParakeetModel.defaultModelDir(modelsRoot())
            promise.resolve(
                Arguments.createMap().apply {
                    putString("path", dir.absolutePath)
                    putBoolean("ready", SidePlusParakeetStt.isModelDirReady(dir.absolutePath))
                },
            )
        } catch (e: Exception) {
            promise.reject("E_PARAKEET_DIR", e.message, e)
        }
    }

    @ReactMethod
    fun downloadModel(url: String, promise: Promise) {
        // A new thread per call keeps the blocking download off the bridge thread, and each path
        // through the block settles the promise exactly once.
        Thread {
            try {
                // A blank string selects the built-in default URL.
                val sourceUrl = if (url.isBlank()) {
                    SidePlusParakeetModel.DEFAULT_DOWNLOAD_URL
                } else {
                    url
                }
                val modelDir = SidePlusParakeetModel.downloadAndExtract(
                    sourceUrl,
                    modelsRoot(),
                    onProgress = { progress, downloadedBytes, totalBytes, phase ->
                        emitDownloadProgress(progress, downloadedBytes, totalBytes, phase)
                    },
                )
                if (modelDir == null) {
                    // Uses the recognizer's last error text if any is set, otherwise a generic
                    // message.
                    promise.reject(
                        "E_PARAKEET_DL",
                        SidePlusParakeetStt.getLastError() ?: "Parakeet model download or extract failed",
                    )
                } else {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putString("path", modelDir.absolutePath)
                            putBoolean("ready", true)
                        },
                    )
                }
            } catch (e: Exception) {
                promise.reject("E_PARAKEET_DL", e.message, e)
            }
        }.start()
    }

    private fun emitDownloadProgress(
        progress: Float,
        downloadedBytes: Long,
        totalBytes: Long,
        phase: String,
    ) {
        // Drops the event when no JavaScript runtime is active, and any emit failure is swallowed
        // so that progress reporting never aborts the download.
        if (!reactContext.hasActiveReactInstance()) return
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(
                    EVENT_DOWNLOAD_PROGRESS,
                    Arguments.createMap().apply {
                        putDouble("progress", progress.coerceIn(0f, 1f).toDouble())
                        // Byte counts go out as doubles because the bridge map has no long type;
                        // doubles hold whole numbers exactly up to 2^53.
                        putDouble("downloadedBytes", downloadedBytes.toDouble())
                        putDouble("totalBytes", totalBytes.toDouble())
                        putString("phase", phase)
                    },
                )
        } catch (_: Exception) {
        }
    }

    companion object {
        const val EVENT_DOWNLOAD_PROGRESS = "parakeetDownloadProgress"
    }
}
