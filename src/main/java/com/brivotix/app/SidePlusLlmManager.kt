/*
 * Loads a MediaPipe LlmInference engine from an on-device model file and keeps it cached until a
 * different path is requested or a generation fails. Each prompt runs in a short-lived session.
 * generate, generateRewrite and sizeInTokens each take lock, call ensureLoaded, and then use the
 * cached engine. Failures are logged, recorded in lastError and reported to callers as null.
 */
package com.brivotix.app

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import java.io.File

/** Caches [LlmInference] until the model path changes. */
object SidePlusLlmManager {

    private const val LOG_TAG = "SidePlusGemini"
    private const val MODEL_MAX_TOKENS = 1024
    private const val MODEL_TOP_K = 64
    /**
     * Guards llm, loadedPath and lastError. Because every engine call runs inside it, only one
     * load, generation or tokenization proceeds at a time.
     */
    private val lock = Any()
    private var llm: LlmInference? = null
    private var loadedPath: String? = null

    /**
     * Holds the message from the latest failed load, generation or tokenization. ensureLoaded
     * clears it at the start of each call, so it describes only the most recent call.
     */
    var lastError: String? = null
        get() = synchronized(lock) { field }
        private set

    /**
     * Callers hold lock. A missing file returns false but leaves any cached engine in place. The
     * engine is reused only when the normalized path equals loadedPath.
     */
    private fun ensureLoaded(context: Context, modelPath: String): Boolean {
        lastError = null
        val path = normalizeModelPath(modelPath)
        val file = File(path)
        if (!file.exists() || !file.isFile) {
            lastError = "Model file missing or invalid. path=$path exists=${file.exists()} isFile=${file.isFile} size=${if (file.exists()) file.length() else -1L}"
            SidePlusAiDebugLog.e(context, "llm:missing $lastError")
            Log.e(LOG_TAG, "llm:missing $lastError")
            return false
        }
        if (llm != null && loadedPath == path) {
            return true
        }
        return try {
            try {
                // The old engine is closed before the new one is built. If closing fails, the
                // failure is only logged and the load continues.
                llm?.close()
            } catch (e: Throwable) {
                SidePlusAiDebugLog.e(context, "llm:close failed", e)
            }
            val options = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(path)
                .setMaxTokens(MODEL_MAX_TOKENS)
                .setMaxTopK(MODEL_TOP_K)
                .build()
            SidePlusAiDebugLog.d(context, "llm:load pathLen=${path.length} maxTokens=$MODEL_MAX_TOKENS")
            Log.d(LOG_TAG, "llm:load pathLen=${path.length} maxTokens=$MODEL_MAX_TOKENS")
            llm = LlmInference.createFromOptions(context.applicationContext, options)
            loadedPath = path
            lastError = null
            true
        } catch (e: Throwable) {
            // The old engine is already closed at this point, so the cache is emptied and the next
            // call tries a fresh load.
            llm = null
            loadedPath = null
            lastError = "MediaPipe load failed: ${e.message ?: e.javaClass.simpleName}"
            SidePlusAiDebugLog.e(context, "llm:load fail $lastError", e)
            Log.e(LOG_TAG, "llm:load fail $lastError", e)
            false
        }
    }

    private fun normalizeModelPath(raw: String): String {
        var p = raw.trim()
        if (p.startsWith("file://")) {
            Uri.parse(p).path?.let { return it }
        }
        return try {
            Uri.decode(p)
        } catch (_: Exception) {
            p
        }
    }

    /**
     * topK 1 with temperature 0 limits each step to the single most likely token.
     */
    fun generate(context: Context, modelPath: String, prompt: String, maxTokens: Int = 320): String? =
        generateWithSession(
            context,
            modelPath,
            prompt,
            1,
            0.0f,
            1.0f,
            "generate",
        )

    fun generateRewrite(
        context: Context,
        modelPath: String,
        prompt: String,
        intensity: Int = 50,
        maxTokens: Int = 320,
    ): String? {
        // Sampling values come from the intensity-based config and are converted with toFloat for
        // the session builder.
        val config = SidePlusGeminiGenerationConfig.forAudioFlowIntensity(intensity)
        return generateWithSession(
            context = context,
            modelPath = modelPath,
            prompt = prompt,
            topK = config.topK,
            temperature = config.temperature.toFloat(),
            topP = config.topP.toFloat(),
            label = "generateRewrite intensity=$intensity",
        )
    }

    private fun generateWithSession(
        context: Context,
        modelPath: String,
        prompt: String,
        topK: Int,
        temperature: Float,
        topP: Float,
        label: String,
    ): String? = synchronized(lock) {
        // When loading fails, ensureLoaded has already set lastError.
        if (!ensureLoaded(context, modelPath)) return null
        val engine = llm ?: return null
        try {
            SidePlusAiDebugLog.d(
                context,
                "$label topK=$topK temp=$temperature topP=$topP promptChars=${prompt.length}",
            )
            val sessionOptions = LlmInferenceSession.LlmInferenceSessionOptions.builder()
                .setTemperature(temperature)
                .setTopK(topK)
                .setTopP(topP)
                .build()
            // Each call gets a new session that use closes, so no conversation history carries
            // over while the engine itself stays cached.
            LlmInferenceSession.createFromOptions(engine, sessionOptions).use { session ->
                session.addQueryChunk(prompt)
                // An empty or whitespace-only reply becomes null, the same result callers get on
                // failure.
                session.generateResponse()?.trim()?.takeIf { it.isNotEmpty() }
            }
        } catch (e: Throwable) {
            lastError = "MediaPipe $label failed: ${e.message ?: e.javaClass.simpleName}"
            SidePlusAiDebugLog.e(context, "llm:$label fail $lastError", e)
            Log.e(LOG_TAG, "llm:$label fail $lastError", e)
            // Drop the engine so the next call reloads it.
            runCatching { llm?.close() }
            llm = null
            loadedPath = null
            null
        }
    }

    /**
     * Uses the loaded model's tokenizer. Unlike a generation failure, a tokenization failure
     * leaves the engine cached.
     */
    fun sizeInTokens(context: Context, modelPath: String, text: String, maxTokens: Int = 320): Int? = synchronized(lock) {
        if (!ensureLoaded(context, modelPath)) return null
        try {
            llm?.sizeInTokens(text)
        } catch (e: Throwable) {
            lastError = "MediaPipe tokenization failed: ${e.message ?: e.javaClass.simpleName}"
            SidePlusAiDebugLog.e(context, "llm:tokens fail $lastError", e)
            Log.e(LOG_TAG, "llm:tokens fail $lastError", e)
            null
        }
    }
}
