/*
 * Runs offline speech recognition on 16-bit PCM audio using a sherpa-onnx transducer recognizer
 * built from a Parakeet model folder. The recognizer is created on first use and cached together
 * with its folder. It is replaced when a different folder is requested and dropped after a decode
 * failure. A single lock guards the cached recognizer, its folder and the last error message, so
 * decodes run one at a time.
 */
package com.brivotix.app

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File

object SidePlusParakeetStt {
    private const val LOG_TAG = "SidePlusParakeet"

    private val lock = Any()

    private var recognizer: OfflineRecognizer? = null
    private var loadedModelDir: String? = null

    /**
     * Set on load and decode failures, cleared at the start of each recognizer lookup, and read
     * through getLastError.
     */
    private var lastError: String? = null

    /**
     * Checks only that the folder holds the four files the recognizer config names; their contents
     * are not validated.
     */
    fun isModelDirReady(modelDir: String): Boolean {
        val dir = File(modelDir)
        if (!dir.isDirectory) return false
        return File(dir, "encoder.int8.onnx").isFile &&
            File(dir, "decoder.int8.onnx").isFile &&
            File(dir, "joiner.int8.onnx").isFile &&
            File(dir, "tokens.txt").isFile
    }

    fun getLastError(): String? =
        synchronized(lock) { lastError }

    /**
     * transcribePcm16 can call this while holding the lock because JVM monitors are reentrant.
     */
    fun release() {
        synchronized(lock) {
            try {
                recognizer?.release()
            } catch (_: Exception) {
            }
            recognizer = null
            loadedModelDir = null
        }
    }

    fun transcribePcm16(
        context: Context,
        modelDir: String,
        pcm16: ShortArray,
        sampleRate: Int,
    ): String? {
        // Empty input returns null before the lock is taken or a model is loaded.
        if (pcm16.isEmpty()) {
            SidePlusAgentDebugLog.w(context, "parakeet:decode empty pcm")
            return null
        }
        SidePlusAgentDebugLog.d(
            context,
            "parakeet:decode begin samples=" + pcm16.size + " sampleRate=" + sampleRate + " modelDir=" + modelDir,
        )
        return synchronized(lock) {
            val engine = ensureRecognizer(context, modelDir) ?: run {
                SidePlusAgentDebugLog.e(
                    context,
                    "parakeet:decode recognizer unavailable error=" + getLastError(),
                )
                return null
            }
            // Scales each sample into roughly -1..1; for example, 16384 becomes 0.5 and -32768
            // becomes -1.0.
            val samples = FloatArray(pcm16.size) { i ->
                pcm16[i] / 32768f
            }
            var stream: OfflineStream? = null
            try {
                stream = engine.createStream()
                stream.acceptWaveform(samples = samples, sampleRate = sampleRate)
                engine.decode(stream)
                val result = engine.getResult(stream)
                val text = result.text.trim()
                SidePlusAgentDebugLog.d(
                    context,
                    "parakeet:decode raw=\"" + text + "\"",
                )
                // A blank transcript returns null, the same as a failure.
                text.ifEmpty { null }
            } catch (e: Throwable) {
                lastError = "Parakeet decode failed: ${e.message ?: e.javaClass.simpleName}"
                Log.e(LOG_TAG, lastError!!, e)
                SidePlusAgentDebugLog.e(
                    context,
                    "parakeet:decode failed " + lastError,
                    e,
                )
                // Dropping the recognizer after any decode error forces the next call to rebuild
                // it from disk.
                release()
                null
            } finally {
                try {
                    // The stream is released whether or not decoding succeeded; the recognizer is
                    // released above only on error.
                    stream?.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun ensureRecognizer(
        context: Context,
        modelDir: String,
    ): OfflineRecognizer? {
        lastError = null
        // The path is trimmed before both the readiness check and the cache comparison, so paths
        // that differ only in surrounding spaces share one recognizer.
        val dir = modelDir.trim()
        if (!isModelDirReady(dir)) {
            lastError = "Parakeet model files missing in $dir"
            Log.e(LOG_TAG, lastError!!)
            return null
        }
        synchronized(lock) {
            // The same folder reuses the loaded recognizer; otherwise the old one is released
            // before a new one is built.
            if (recognizer != null && loadedModelDir == dir) {
                return recognizer
            }
            try {
                recognizer?.release()
            } catch (_: Exception) {
            }
            recognizer = null
            loadedModelDir = null
            return try {
                // Features are fixed at 16 kHz with 80 dimensions, inference uses two threads, and
                // the model type string selects NeMo transducer handling.
                val config =
                    OfflineRecognizerConfig(
                        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                        modelConfig =
                            OfflineModelConfig(
                                transducer =
                                    OfflineTransducerModelConfig(
                                        encoder = "$dir/encoder.int8.onnx",
                                        decoder = "$dir/decoder.int8.onnx",
                                        joiner = "$dir/joiner.int8.onnx",
                                    ),
                                numThreads = 2,
                                debug = false,
                                tokens = "$dir/tokens.txt",
                                modelType = "nemo_transducer",
                            ),
                    )
                val next = OfflineRecognizer(config = config)
                recognizer = next
                loadedModelDir = dir
                Log.d(LOG_TAG, "Parakeet recognizer loaded from $dir")
                recognizer
            } catch (e: Throwable) {
                lastError = "Parakeet load failed: ${e.message ?: e.javaClass.simpleName}"
                Log.e(LOG_TAG, lastError!!, e)
                null
            }
        }
    }
}
