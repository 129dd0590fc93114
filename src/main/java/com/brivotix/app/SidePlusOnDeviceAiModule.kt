/*
 * Bridges React Native to on-device screen reading and summarization: screen text comes from the
 * accessibility service when it looks like real content, otherwise from ML Kit OCR of the
 * screenshot at the given URI. summarizeImage caps that text, splits it into newline-aware chunks
 * and asks the model (SidePlusLlmManager) for one JSON object per chunk. It merges the chunk
 * answers into one canonical JSON string with title, tldr, summary and points, and re-asks with a
 * plain bullet prompt when the result looks low-signal. Model calls run on one single-thread
 * executor under a lock on the module, while summarizeBusy limits summarization to one request at
 * a time.
 */
package com.brivotix.app

import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class SidePlusOnDeviceAiModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Used only for the Logcat line that mirrors the summary head, separate from the file-backed
     * SidePlusAiDebugLog.
     */
    private val LOG_TAG = "SidePlusGemini"
    /**
     * One worker thread, so model generations queue and run one after another instead of blocking
     * the bridge or ML Kit callback threads.
     */
    private val llmExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by summarizeImage before any work and cleared on the reject, failure and completion
     * paths; generate() does not consult it, so a generate call simply queues behind a running
     * summary.
     */
    private val summarizeBusy = AtomicBoolean(false)

    /**
     * Target chunk length; splitIntoSmartChunks may cut earlier at a newline, so real chunks can
     * be shorter.
     */
    private val chunkCharSize = 900
    /**
     * Each chunk is clamped to this before prompting, so only part of a full 900-char chunk
     * reaches the model: 294 head chars, an 8-char snip marker and 121 tail chars.
     */
    private val maxChunkCharsInPrompt = 420
    /**
     * Passed as the generation limit for each chunk prompt; the direct generate and plain paths
     * pass 320 instead.
     */
    private val sessionMaxTokens = 1024

    /**
     * Module name that JavaScript uses to look this module up.
     */
    override fun getName(): String = "SidePlusOnDeviceAi"

    /**
     * Chunks are still processed strictly one after another; this value only sets the stride of
     * the outer loop in summarizeChunkedJson.
     */
    private val chunkBatchSize = 2          // chunks per batch
    private val maxChunksTotal = 18         // ✅ allow up to 18 chunks
    /**
     * 18 × 900 = 16200; longer text is cut to this size before chunking, and because newline cuts
     * shorten chunks, text beyond the 18th chunk is not summarized.
     */
    private val maxOcrCharsForChunking = maxChunksTotal * chunkCharSize // ~16200 chars max
    /**
     * Upper bound on points in the merged result after normalizing and de-duplicating.
     */
    private val maxMergedPoints = 14

    @ReactMethod
    fun clearDebugLog(promise: Promise) {
        try {
            SidePlusAiDebugLog.clear(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_DEBUG_LOG_CLEAR", e.message, e)
        }
    }

    /**
     * Returns the raw text from resolveBestScreenText without any model call, rejecting with
     * E_TEXT_EMPTY when it is blank or whitespace only.
     */
    @ReactMethod
    fun extractOcrText(imageUri: String, promise: Promise) {
        resolveBestScreenText(
            imageUri = imageUri,
            onSuccess = { combined ->
                if (combined.isBlank()) {
                    SidePlusAiDebugLog.e(reactContext, "extractScreenText:empty")
                    promise.reject("E_TEXT_EMPTY", "No readable text found in screenshot or active window.")
                } else {
                    // Logs only a 180-char head with newlines removed, so the debug log stays one
                    // line per event.
                    SidePlusAiDebugLog.d(
                        reactContext,
                        "extractScreenText:ok chars=${combined.length} head=${combined.take(180).replace("\n", "")}"
                    )
                    promise.resolve(combined)
                }
            },
            onFailure = { e ->
                SidePlusAiDebugLog.e(reactContext, "extractScreenText:fail ${e.message}", e)
                promise.reject("E_TEXT_RESOLVE", e.message, e)
            }
        )
    }

    @ReactMethod
    fun getDebugLog(promise: Promise) {
        try {
            promise.resolve(SidePlusAiDebugLog.read(reactContext))
        } catch (e: Exception) {
            promise.reject("E_DEBUG_LOG", e.message, e)
        }
    }

    /**
     * Runs a caller-supplied prompt on the executor; a null result from the manager is reported as
     * a model-load failure with the manager's lastError text.
     */
    @ReactMethod
    fun generate(prompt: String, modelPath: String, promise: Promise) {
        llmExecutor.execute {
            try {
                // Inside the lambda, this is the module instance, so the lock is shared with
                // summarizeImage's model work.
                synchronized(this) {
                    SidePlusAiDebugLog.d(reactContext, "generate:start promptChars=${prompt.length} modelPathLen=${modelPath.length}")
                    val output = SidePlusLlmManager.generate(reactContext, modelPath, prompt, 320)
                    if (output == null) {
                        SidePlusAiDebugLog.e(reactContext, "generate:fail lastError=${SidePlusLlmManager.lastError}")
                        promise.reject("E_MODEL_LOAD", "Could not load on-device model. ${SidePlusLlmManager.lastError ?: "Unknown reason"}")
                        return@synchronized
                    }
                    SidePlusAiDebugLog.d(reactContext, "generate:ok outChars=${output.length}")
                    promise.resolve(output)
                }
            } catch (e: Exception) {
                SidePlusAiDebugLog.e(reactContext, "generate:exception ${e.message}", e)
                promise.reject("E_ON_DEVICE_GEN", e.message, e)
            }
        }
    }

    /**
     * Pipeline: busy check, text resolution, then on the executor: cap, JSON summary, optional
     * plain-prompt retry, resolve.
     */
    @ReactMethod
    fun summarizeImage(imageUri: String, modelPath: String, promise: Promise) {
        // Atomic test-and-set: a second call while one is running is rejected at once, without
        // touching the model.
        if (!summarizeBusy.compareAndSet(false, true)) {
            promise.reject("E_SUMMARY_BUSY", "Summarizer is already running. Please wait.")
            return
        }

        try {
            SidePlusAiDebugLog.d(
                reactContext,
                "summarizeImage:start uriLen=${imageUri.length} modelPathLen=${modelPath.length}"
            )

            resolveBestScreenText(
                imageUri = imageUri,
                onSuccess = { extractedText ->
                    if (extractedText.isBlank()) {
                        // Cleared here because this path never reaches the executor's finally
                        // block.
                        summarizeBusy.set(false)
                        SidePlusAiDebugLog.e(reactContext, "summarizeImage:text empty (a11y+ocr)")
                        promise.reject("E_TEXT_EMPTY", "No readable text found from screen content.")
                        return@resolveBestScreenText
                    }

                    SidePlusAiDebugLog.d(reactContext, "summarizeImage:text chars=${extractedText.length}")
                    llmExecutor.execute {
                        try {
                            synchronized(this) {
                                // Only text over 16200 chars is cut; shorter text goes through
                                // unchanged.
                                val bound = if (extractedText.length > maxOcrCharsForChunking) {
                                    capTextForLargeSummary(extractedText, maxOcrCharsForChunking)
                                } else extractedText

                                SidePlusAiDebugLog.d(
                                    reactContext,
                                    "summarizeImage:body chars=${bound.length} chunkCharSize=$chunkCharSize maxChunks=$maxChunksTotal"
                                )

                                // Both branches end in summarizeChunkedJson; for example, 800
                                // chars yields one chunk and 5000 chars yields several.
                                val summaryTextRaw =
                                    if (bound.length <= chunkCharSize) {
                                        summarizeSingleJson(modelPath, bound)
                                    } else {
                                        summarizeChunkedJson(modelPath, bound)
                                    }

                                // Null means no chunk produced any model output at all, not that
                                // parsing failed.
                                if (summaryTextRaw == null) {
                                    SidePlusAiDebugLog.e(reactContext, "summarizeImage:fail lastError=${SidePlusLlmManager.lastError}")
                                    promise.reject("E_MODEL_LOAD", "Could not load on-device model. ${SidePlusLlmManager.lastError ?: "Unknown reason"}")
                                    // Leaves the locked block early; the finally below still
                                    // clears summarizeBusy.
                                    return@synchronized
                                }

                                // If the parsed JSON looks low signal, fall back to a plain summary
                                var summaryTextOut = summaryTextRaw
                                // Re-parses the canonical string that the chunked path just built,
                                // to judge its quality.
                                val parsed = parseSummaryJson(summaryTextRaw)
                                // The plain result replaces the original only if its rebuilt JSON
                                // passes the same quality check; otherwise the original JSON is
                                // still returned.
                                if (parsed != null && looksLowSignalSummary(parsed)) {
                                    SidePlusAiDebugLog.e(reactContext, "summarizeImage:lowSignalJson fallbackPlain=1")
                                    val plain = summarizePlain(modelPath, bound)
                                    val fixed = buildJsonFromPlain(plain ?: "")
                                    if (fixed != null && !looksLowSignalSummary(fixed)) {
                                        summaryTextOut = toCanonicalSummaryJsonString(fixed)
                                    }
                                }

                                SidePlusAiDebugLog.d(reactContext, "summarizeImage:ok outChars=${summaryTextOut.length}")
                                // Logged head is capped at 420 chars with newlines removed.
                                val head = summaryTextOut.replace("\n", "").take(420)
                                SidePlusAiDebugLog.d(reactContext, "summarizeImage:outHead=$head")
                                Log.d(LOG_TAG, "OnDevice summarize outHead=$head")

                                promise.resolve(summaryTextOut)
                            }
                        } catch (e: Exception) {
                            SidePlusAiDebugLog.e(reactContext, "summarizeImage:exception ${e.message}", e)
                            promise.reject("E_ON_DEVICE_SUMMARY", e.message, e)
                        } finally {
                            // Runs after the promise is settled, so a new summarizeImage can start
                            // once this one has answered.
                            summarizeBusy.set(false)
                        }
                    }
                },
                onFailure = { e ->
                    summarizeBusy.set(false)
                    SidePlusAiDebugLog.e(reactContext, "summarizeImage:text resolve fail ${e.message}", e)
                    promise.reject("E_TEXT_RESOLVE", e.message, e)
                }
            )
        } catch (e: Exception) {
            // Catches anything thrown on the calling thread, including exceptions from the success
            // callback when the accessibility path invokes it synchronously.
            summarizeBusy.set(false)
            SidePlusAiDebugLog.e(reactContext, "summarizeImage:read fail ${e.message}", e)
            promise.reject("E_IMAGE_READ", e.message, e)
        }
    }

    /**
     * Reports through callbacks, not a return value: the accessibility path calls onSuccess on the
     * current thread, while the OCR path calls back later from the ML Kit task listeners.
     */
    private fun resolveBestScreenText(
        imageUri: String,
        onSuccess: (String) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        try {
            // No running accessibility service gives a null instance, which becomes empty text and
            // falls through to OCR.
            val accessibility = SidePlusAccessibilityService.instance
            val windowText = accessibility?.getAllVisibleWindowText().orEmpty().trim()

            // Window text is accepted only when it does not look like this app's own capture or
            // prompt UI, since summarizing that would describe the app rather than the screen.
            if (windowText.isNotBlank() && !looksGenericInstructionText(windowText)) {
                SidePlusAiDebugLog.d(
                    reactContext,
                    "textSource=a11y chars=${windowText.length} head=${windowText.take(180).replace("\n", "")}"
                )
                onSuccess(windowText)
                return
            }

            if (windowText.isNotBlank()) {
                SidePlusAiDebugLog.e(
                    reactContext,
                    "textSource=a11y rejectedGeneric head=${windowText.take(160).replace("\n", "")}"
                )
            }

            // Parsing and loading the image can throw, for example when the file is missing; that
            // lands in the catch below and goes to onFailure.
            val uri = Uri.parse(imageUri.trim())
            val image = InputImage.fromFilePath(reactContext, uri)
            // Uses the Latin-script recognizer with default options.
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

            recognizer.process(image)
                .addOnSuccessListener { visionText ->
                    try {
                        // Empty OCR text is still passed to onSuccess; callers decide that blank
                        // text is an error.
                        val ocrText = visionText.text?.trim().orEmpty()
                        SidePlusAiDebugLog.d(
                            reactContext,
                            "textSource=ocr chars=${ocrText.length} head=${ocrText.take(180).replace("\n", "")}"
                        )
                        onSuccess(ocrText)
                    } finally {
                        // The recognizer is closed after the callback in both listeners, so each
                        // call creates and releases its own client.
                        recognizer.close()
                    }
                }
                .addOnFailureListener { e ->
                    try {
                        onFailure(e)
                    } finally {
                        recognizer.close()
                    }
                }
        } catch (e: Exception) {
            onFailure(e)
        }
    }

    /**
     * Keeps about 58% of the budget from the start and the rest from the end, joined by an 8-char
     * snip marker; with cap 16200 that is roughly 9400 head and 6800 tail chars, so the result
     * slightly exceeds the cap.
     */
    private fun capTextForLargeSummary(text: String, cap: Int): String {
        val t = text.replace("\r\n", "\n").trim()
        if (t.length <= cap) return t
        val head = (cap * 0.58).toInt()
        val tail = cap - head
        return t.take(head) + "\n[snip]\n" + t.takeLast(tail)
    }

    /**
     * Text at most one chunk long produces a single chunk, so the shared chunked path covers this
     * case.
     */
    private fun summarizeSingleJson(modelPath: String, text: String): String? {
        // treat as chunked with 1 chunk
        return summarizeChunkedJson(modelPath, text)
    }

    /**
     * Greedy split: each window of chunkSize chars is cut just after its last newline when that
     * newline lies past the first quarter (index above 225 for 900); the final piece is never
     * adjusted. Example: 2000 chars with a newline at index 700 gives a first chunk of 701 chars.
     * The chunks joined again equal the start of the text, and at most maxChunks are returned.
     */
    private fun splitIntoSmartChunks(text: String, chunkSize: Int, maxChunks: Int): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>(maxChunks)

        var i = 0
        while (i < text.length && out.size < maxChunks) {
            val end = kotlin.math.min(text.length, i + chunkSize)
            var cut = end
            if (cut < text.length) {
                val slice = text.substring(i, cut)
                val lastNl = slice.lastIndexOf('\n')
                if (lastNl > (chunkSize / 4)) cut = i + lastNl + 1
            }
            out.add(text.substring(i, cut))
            i = cut
        }
        return out
    }

    /**
     * The fixed "No meaningful text detected" object gives the model an answer for empty screens
     * that looksLowSignalSummary and the merge step can recognize downstream.
     */
    private fun buildJsonChunkPrompt(inputText: String, partIndex: Int, totalParts: Int): String {
        val body =
            "Return ONLY a single JSON object (no markdown, no code fences).\n" +
                "Keys: title, tldr, summary, points.\n" +
                "tldr: 1-2 sentences. summary: 3-5 sentences.\n" +
                "points: 5-7 short items.\n" +
                "Ignore UI noise like timestamps, icons, single letters, repeated fragments.\n" +
                "If nothing meaningful, return exactly: {\"title\":\"No meaningful text detected\",\"tldr\":\"No meaningful text detected\",\"summary\":\"No meaningful text detected\",\"points\":[\"Try another screen\"]}\n" +
                "Text:\n" + inputText
        return SidePlusGemmaPrompts.wrap(body)
    }

    /**
     * Runs one prompt per chunk and merges the answers: title, tldr and summary come from the
     * first chunk with an acceptable value, and points are pooled from every chunk.
     */
    private fun summarizeChunkedJson(modelPath: String, fullText: String): String? {
        val cleanedFull = fullText.replace("\r\n", "\n").trim()
        val chunks = splitIntoSmartChunks(cleanedFull, chunkCharSize, maxChunksTotal)
        if (chunks.isEmpty()) return null

        SidePlusAiDebugLog.d(reactContext, "chunked:start chunks=${chunks.size} chunkCharSize=$chunkCharSize")

        // Each best value is kept from the first chunk that supplies an acceptable one; later
        // chunks cannot overwrite it.
        var bestTitle: String? = null
        var bestTldr: String? = null
        var bestSummary: String? = null
        val points = ArrayList<String>(chunks.size * 6)
        // Becomes true when any chunk call returns non-null, even an empty string; it separates
        // total model failure from unusable output.
        var anyModelOutput = false

        var done = 0
        while (done < chunks.size) {
            val batchEnd = kotlin.math.min(chunks.size, done + chunkBatchSize)
            for (i in done until batchEnd) {
                val idx = i + 1
                val rawChunkText = chunks[i]
                val safeChunk = clampForPrompt(rawChunkText, maxChunkCharsInPrompt)

                SidePlusAiDebugLog.d(
                    reactContext,
                    "chunked:part $idx/${chunks.size} rawChars=${rawChunkText.length} safeChars=${safeChunk.length}"
                )

                val t0 = System.currentTimeMillis()
                val prompt = buildJsonChunkPrompt(safeChunk, idx, chunks.size)
                // An exception in one chunk counts as no output for that chunk and the loop
                // continues with the next.
                val out = try {
                    SidePlusLlmManager.generate(reactContext, modelPath, prompt, sessionMaxTokens)
                } catch (e: Exception) {
                    null
                }
                if (out != null) anyModelOutput = true
                val dt = System.currentTimeMillis() - t0

                SidePlusAiDebugLog.d(
                    reactContext,
                    "chunked:part $idx/${chunks.size} chars=${rawChunkText.length}" + "" + "$dt outChars=${out?.length ?: -1}"
                )

                val outStr = out?.trim().orEmpty()
                if (outStr.isNotEmpty()) {
                    SidePlusAiDebugLog.d(reactContext, "chunked:part $idx rawHead=${outStr.take(140).replace("\n", "")}")
                }

                val parsed = out?.let { parseSummaryJson(it) }
                if (parsed != null) {
                    if (bestTitle.isNullOrBlank() && !looksPrompty(parsed.title)) bestTitle = parsed.title
                    if (bestTldr.isNullOrBlank() && !looksPrompty(parsed.tldr)) bestTldr = parsed.tldr
                    // Combined with looksPrompty's 180-char limit, only summaries between 40 and
                    // 180 chars can become the overall summary.
                    if (bestSummary.isNullOrBlank() && !looksPrompty(parsed.summary) && parsed.summary.length >= 40) bestSummary = parsed.summary

                    if (parsed.points.isNotEmpty()) {
                        points.addAll(parsed.points)
                        // The chunk's own summary, cut to 220 chars, is also added as an extra
                        // point, so content from chunks after the first is not lost from the
                        // merged result.
                        if (parsed.summary.isNotBlank() && !looksPrompty(parsed.summary)) points.add(parsed.summary.take(220))
                    } else {
                        val bullets = extractBulletsFallback(outStr)
                        if (bullets.isNotEmpty()) {
                            points.addAll(bullets)
                        } else if (parsed.summary.isNotBlank()) {
                            points.add(parsed.summary)
                        }
                    }
                } else {
                    // Output that is not JSON still contributes: its bullets if it has any, else
                    // its first 160 chars as one point.
                    if (outStr.isNotEmpty()) {
                        val bullets = extractBulletsFallback(outStr)
                        if (bullets.isNotEmpty()) {
                            points.addAll(bullets)
                        } else {
                            points.add(outStr.take(160))
                        }
                    }
                }
            }

            done = batchEnd
        }
        // No chunk got an answer: the model did not load or failed, and the caller reports that.
        if (!anyModelOutput) return null

        // De-duplicating before the 14-point cut keeps repeated points from using up the limit.
        val mergedPoints = normalizeAndDedupePoints(points).take(maxMergedPoints)
        SidePlusAiDebugLog.d(reactContext, "chunked:merge pointsIn=${points.size} pointsOut=${mergedPoints.size}")

        val finalTitle = bestTitle?.trim().takeUnless { it.isNullOrBlank() } ?: "Screen summary"
        // The tldr comes from the first acceptable chunk tldr, else from the first two merged
        // points, else a fixed sentence.
        val finalTldr =
            bestTldr?.trim().takeUnless { it.isNullOrBlank() }
                ?: mergedPoints.take(2).joinToString("").takeUnless { it.isBlank() }
                ?: "Summary generated on-device."

        // Built from up to 10 points, each given a single final period, joined by spaces and cut
        // to 900 chars; for example, "Rent due" and "Pay by Friday." become "Rent due. Pay by
        // Friday."
        val finalSummary =
            bestSummary?.trim().takeUnless { it.isNullOrBlank() }
                ?: mergedPoints.take(10).joinToString(" ") { it.trim().trimEnd('.') + "." }.take(900)

        // Points are never empty in the output: with nothing merged, the tldr becomes the only
        // point.
        val finalPoints =
            mergedPoints.ifEmpty { listOf(finalTldr) }

        return toCanonicalSummaryJsonString(
            SummaryJson(
                title = finalTitle,
                tldr = finalTldr,
                summary = finalSummary,
                points = finalPoints
            )
        )
    }

    /**
     * Keeps 70% from the start and the remainder minus 5 from the end around an 8-char marker;
     * with 420 that is 294 + 8 + 121 = 423 chars. Text already within the limit is only trimmed.
     */
    private fun clampForPrompt(text: String, maxChars: Int): String {
        val t = text.trim()
        if (t.length <= maxChars) return t
        val head = (maxChars * 0.70).toInt()
        val tail = (maxChars - head - 5).coerceAtLeast(0)
        return t.take(head) + "\n[snip]\n" + t.takeLast(tail)
    }

    /**
     * Second-chance prompt on at most 650 chars (455 head, 190 tail); it asks for lines starting
     * with "- " so that extractBulletsFallback can recover them. Exceptions become null.
     */
    private fun summarizePlain(modelPath: String, fullText: String): String? {
        val bounded = clampForPrompt(fullText, 650)
        val prompt =
            "Summarize the following text.\n" +
                "- 1-2 sentence TL;DR\n" +
                "- 5-7 bullet points (each on its own line starting with '- ')\n" +
                "Ignore UI noise like timestamps, icons, single letters.\n" +
                "Text:\n" + bounded
        val wrapped = SidePlusGemmaPrompts.wrap(prompt)
        return try {
            SidePlusLlmManager.generate(reactContext, modelPath, wrapped, 320)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Turns free-form model text into SummaryJson; blank input gives null, which makes the caller
     * keep the original result.
     */
    private fun buildJsonFromPlain(plain: String): SummaryJson? {
        val t = plain.trim()
        if (t.isBlank()) return null
        var bullets = extractBulletsFallback(t)
        if (bullets.isEmpty()) {
            bullets = t.split(*charArrayOf()).map { it.trim() }.filter { it.length >= 3 }.take(7)
        }
        // The first non-blank line that is not a bullet is taken as the TL;DR line the prompt
        // asked for.
        val summaryLine = t.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() && !it.startsWith("- ") }
        val tldr = (summaryLine ?: bullets.take(2).joinToString("")).take(180)
        val summary = bullets.take(10).joinToString(" ") { it.trim().trimEnd('.') + "." }.take(900)
        // The title is fixed; empty tldr or summary get the same placeholder text that the JSON
        // prompt uses, and points fall back to "Try another screen".
        return SummaryJson(
            title = "Screen summary",
            tldr = tldr.ifBlank { "No meaningful text detected" },
            summary = summary.ifBlank { "No meaningful text detected" },
            points = if (bullets.isNotEmpty()) bullets.take(14) else listOf("Try another screen")
        )
    }

    /**
     * In-memory form of the four keys requested by the JSON prompt; the canonical output string is
     * built from it.
     */
    data class SummaryJson(
        val title: String,
        val tldr: String,
        val summary: String,
        val points: List<String>
    )

    /**
     * Normalizes CRLF, trims each piece, keeps pieces starting with "- " with the marker removed,
     * and drops blanks; an empty list tells callers that no bullets were found.
     */
    private fun extractBulletsFallback(raw: String): List<String> {
        return raw.replace("\r\n", "\n")
            .split(*charArrayOf())
            .map { it.trim() }
            .mapNotNull {
                when {
                    it.startsWith("- ") -> it.removePrefix("- ").trim()
                    Regex("").containsMatchIn(it) -> Regex("").replace(it, "").trim()
                    else -> null
                }
            }
            .filter { it.isNotBlank() }
    }

    /**
     * Strips a leading markdown fence and a trailing fence, then parses from the first '{' to the
     * last '}', so prose around one object is tolerated: "Sure! {\"title\":\"A\"} Done" parses as
     * {"title":"A"}. Two separate objects span both, fail to parse and give null.
     */
    private fun extractFirstJsonObject(raw: String): JSONObject? {
        val cleaned = raw.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            JSONObject(cleaned.substring(start, end + 1))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries several key names in order and returns the first one that yields items: an array
     * (first 24 entries, each cleaned and cut to 240 chars) or a multi-line string split into
     * bullets.
     */
    private fun extractPointsFromJsonObject(obj: JSONObject): List<String> {
        val keyCandidates = arrayOf("points", "bullets", "bullet_points", "facts")
        for (key in keyCandidates) {
            val arr = obj.optJSONArray(key)
            if (arr != null) {
                val collected = mutableListOf<String>()
                for (i in 0 until minOf(arr.length(), 24)) {
                    // Removes fences and echoed labels: "Part 2/3. Response: Rent is due" becomes
                    // "Rent is due", and a leading "points:" is dropped.
                    val item = arr.optString(i, "").trim()
                        .replace("```json", "", ignoreCase = true)
                        .replace("```", "")
                        .trim()
                        .replace(Regex("(?i)part\\s*\\d+\\s*/\\s*\\d+\\.?\\s*response\\s*:\\s*"), "")
                        .trim()
                        .replace(Regex("(?i)^\\s*points\\s*:\\s*"), "")
                        .trim()
                    if (item.isNotBlank()) collected.add(item.take(240))
                }
                if (collected.isNotEmpty()) return collected
            }
            val objectValue = obj.optString(key, "").trim()
            if (objectValue.isNotBlank()) {
                val converted = if (objectValue.contains("\n")) extractBulletsFallback(objectValue) else emptyList()
                if (converted.isNotEmpty()) return converted
            }
        }
        return emptyList()
    }

    /**
     * Treats text as unusable when it is blank, over 180 chars, or contains words from the prompt;
     * the "part " check also matches ordinary phrases such as "part of the plan".
     */
    private fun looksPrompty(s: String): Boolean {
        val t = s.trim()
        if (t.isBlank()) return true
        if (t.length > 180) return true
        if (t.contains("schema", ignoreCase = true)) return true
        if (t.contains("rules", ignoreCase = true)) return true
        if (t.contains("part ", ignoreCase = true)) return true
        if (t.contains("return only", ignoreCase = true)) return true
        if (t.contains("must start", ignoreCase = true)) return true
        return false
    }

    /**
     * Detects text that is this app's own UI or prompt instead of screen content; two phrase hits
     * are enough.
     */
    private fun looksGenericInstructionText(text: String): Boolean {
        val t = text.lowercase()
        val hits = listOf(
            "use ai to analyze the captured image",
            "explain the key concepts and insights",
            "identify potential biases or errors",
            "suggest further analysis or exploration",
            "return only a single json object",
            "keys: title, tldr, summary, points",
            "capture file://",
            "sideplus_a11y_",
            "summary beta",
            "retry retry",
            "retry capture"
        ).count { t.contains(it) }

        if (hits >= 2) return true

        val lines = text.replace("\r\n", "\n")
            .split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotBlank() }

        if (lines.isNotEmpty()) {
            val shortUiLike = lines.count { it.length <= 45 }
            // Integer percent: 3 short pieces out of 4 gives 75, which counts as UI-like when at
            // least one phrase also matched.
            if (lines.size >= 4 && ((shortUiLike * 100) / lines.size) >= 75 && hits >= 1) return true
        }

        // Text that contains the app's cache-directory file URI or the capture/retry labels is
        // treated as the app's own screen without counting phrases.
        if (t.contains("file:///data/user/0/com.brivotix.app/cache/")) return true
        if (t.contains("capture file://") && t.contains("retry")) return true
        return false
    }

    /**
     * A result counts as low-signal when tldr and summary are both tiny (under 14 chars or under 6
     * letters and digits) and the points are missing or tiny too; for example, tldr "N/A", summary
     * "None" and points ["ok"]. A "..." in tldr or summary also counts.
     */
    private fun looksLowSignalSummary(json: SummaryJson): Boolean {
        val tldr = json.tldr.trim()
        val summary = json.summary.trim()
        val points = json.points.map { it.trim() }.filter { it.isNotBlank() }

        fun isTinyText(s: String): Boolean {
            val alnum = s.count { it.isLetterOrDigit() }
            return s.length < 14 || alnum < 6
        }

        if (isTinyText(tldr) && isTinyText(summary)) {
            if (points.isEmpty()) return true
            if (points.all { isTinyText(it) }) return true
        }

        if (tldr.contains("...", ignoreCase = true) ||
            summary.contains("...", ignoreCase = true) ||
            tldr.matches(Regex(""))
        ) return true

        return false
    }

    /**
     * Strips leading dashes and bullet marks and drops points under 3 chars, made of punctuation
     * only, or carrying the snip marker from clamping. It then keeps the first spelling of each
     * case-insensitive duplicate in input order, so "- Rent due" and "rent due" give one "Rent
     * due".
     */
    private fun normalizeAndDedupePoints(points: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(points.size)

        for (p in points) {
            var s = p.trim()
            s = s.trimStart('-', '\u2022').trim()
            s = s.replace(Regex(""), " ")
            if (s.length < 3) continue
            // Skip points made only of punctuation and bullet marks
            val core = s.replace(Regex(""), "").trim()
            if (core.length >= 2 && core.all { it == '.' || it == '\u2022' || it == '-' || it == '[' || it == ']' }) continue
            if (s.equals("...", ignoreCase = true)) continue
            if (s.contains("[snip]", ignoreCase = true)) continue

            val key = s.lowercase()
            if (seen.add(key)) out.add(s)
        }
        return out
    }

    /**
     * Returns null only when no JSON object can be extracted; missing keys become empty strings.
     */
    private fun parseSummaryJson(raw: String): SummaryJson? {
        val json = extractFirstJsonObject(raw) ?: return null
        val title = cleanSummaryField(json.optString("title", ""))
        val tldr = cleanSummaryField(json.optString("", ""))
        val summary = cleanSummaryField(json.optString("summary", ""))
        val points = extractPointsFromJsonObject(json)
        return SummaryJson(title = title, tldr = tldr, summary = summary, points = points)
    }

    /**
     * Removes fences, "part N/M response:" prefixes, a leading "response:" or "points:", and an
     * echoed key list, so fields copied from the prompt come back empty or shorter.
     */
    private fun cleanSummaryField(value: String): String {
        var v = value.trim()
        if (v.isEmpty()) return v
        v = v
            .replace("```json", "", ignoreCase = true)
            .replace("```", "")
        v = v.replace(Regex("(?i)part\\s*\\d+\\s*/\\s*\\d+\\.?\\s*response\\s*:\\s*"), "")
        v = v.replace(Regex("(?i)^\\s*response\\s*:\\s*"), "")
        v = v.replace(Regex("(?i)^\\s*points\\s*:\\s*"), "")
        v = v.replace(Regex("(?i)\\bkeys\\s*:\\s*title\\s*,\\s*tldr\\s*,\\s*summary\\s*,\\s*points\\b"), "")
        return v.trim()
    }

    /**
     * Serializes with org.json into one compact line, and every points entry is stored as a JSON
     * string.
     */
    private fun toCanonicalSummaryJsonString(json: SummaryJson): String {
        val obj = JSONObject()
        obj.put("title", json.title)
        obj.put("", json.tldr)
        obj.put("summary", json.summary)
        val arr = JSONArray()
        for (p in json.points) arr.put(p)
        obj.put("points", arr)
        return obj.toString()
    }
}
