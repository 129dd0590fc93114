/*
 * Audio flow and agent voice: settings of sideplus_gemini, mic capture helpers, the dock's listening
 * and processing states, speech-to-text (Android recognizer, Parakeet, Speechmatics realtime) and
 * the transcript's end: the agent's command or answer, or dictated text into the focused field.
 */
package com.brivotix.app.overlay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidePlusActionExecutor
import com.brivotix.app.SidePlusAgentAction
import com.brivotix.app.SidePlusAgentAnswerer
import com.brivotix.app.SidePlusAgentDebugLog
import com.brivotix.app.SidePlusAgentParser
import com.brivotix.app.SidePlusEssentialSpeechHistory
import com.brivotix.app.SidePlusGemmaPrompts
import com.brivotix.app.SidePlusLlmManager
import com.brivotix.app.SidePlusPlatformHelper
import com.brivotix.app.SidebarOverlayService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** Default of the "speechmaticsRealtimeUrl" setting. */
private const val SPEECHMATICS_REALTIME_URL = "wss://eu2.rt.speechmatics.com/v2"

/**
 * loadGeminiConfig builds this only when the trimmed key is not empty; modelId may still be empty.
 */
data class GeminiConfig(val apiKey: String, val modelId: String)

/**
 * Every setting in this file except the snippets is read from this private file.
 */
private fun geminiPrefs(ctx: Context) = ctx.getSharedPreferences("sideplus_gemini", Context.MODE_PRIVATE)

/**
 * A missing key gives "cloud". processVoiceToTextTranscript drops the on-device model path only
 * while the value is exactly "cloud".
 */
fun loadAiProvider(ctx: Context): String = geminiPrefs(ctx).getString("aiProvider", "cloud").orEmpty()

/** Null while no API key is set. */
fun loadGeminiConfig(ctx: Context): GeminiConfig? {
    val p = geminiPrefs(ctx)
    val key = p.getString("apiKey", "").orEmpty().trim()
    return if (key.isEmpty()) null else GeminiConfig(key, p.getString("modelId", "").orEmpty().trim())
}

/**
 * Empty when unset; an empty path makes polishDictation return the text unchanged.
 */
fun loadOnDeviceModelPath(ctx: Context): String = geminiPrefs(ctx).getString("onDeviceModelPath", "").orEmpty()

/** The request held between requestTransientMicAudioFocus and abandonMicAudioFocus. */
@Volatile private var micFocusRequest: AudioFocusRequest? = null

/** True when focus is granted, or when there is no AudioManager to ask. */
fun SidebarOverlayService.requestTransientMicAudioFocus(): Boolean {
    val am = getSystemService(AudioManager::class.java) ?: return true
    val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    val req = SidePlusPlatformHelper.buildFocusRequest(
        SidePlusPlatformHelper.withAudioAttributes(
            SidePlusPlatformHelper.withFocusListenerForOverlay(SidePlusPlatformHelper.newTransientFocusBuilder()) {},
            attrs,
        ),
    )
    // Stored before asking, so abandonMicAudioFocus releases it even when the request was not
    // granted.
    micFocusRequest = req
    // Only AUDIOFOCUS_REQUEST_GRANTED counts. transcribeOnce ignores this result, while the
    // realtime path skips recording when it is false.
    return SidePlusPlatformHelper.requestFocus(am, req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
}

fun SidebarOverlayService.abandonMicAudioFocus() {
    // Clearing the field first makes a second call a no-op.
    val req = micFocusRequest ?: return
    micFocusRequest = null
    getSystemService(AudioManager::class.java)?.let { SidePlusPlatformHelper.abandonFocus(it, req) }
}

/** The first source that initializes (voice recognition, then the plain mic), or null. */
fun SidebarOverlayService.buildAudioRecordForCapture(sampleRate: Int, channel: Int, encoding: Int, bufferSize: Int): AudioRecord? {
    // VOICE_RECOGNITION is tried first and MIC is the fallback; an exception from either source
    // just moves on to the next one.
    for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
        try {
            val rec = AudioRecord(source, sampleRate, channel, encoding, bufferSize)
            // An AudioRecord can be constructed yet not initialized; it is released so the next
            // source can be tried.
            if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
            rec.release()
        } catch (_: Exception) {}
    }
    return null
}

/** Listening state: the bars at their laid-out height, the processing orbit hidden. */
fun SidebarOverlayService.setIdleListeningWaveHeights() {
    // Resets the quiet count, so going idle again needs four fresh quiet levels.
    audioRmsQuietStreak = 0
    audioWaveBars.forEach { it.animate().cancel(); it.scaleY = 1f }
    audioListeningGroup?.visibility = View.VISIBLE
    audioProcessingGroup?.visibility = View.GONE
}

/** Level 0..10: each bar grows by its own share; a few quiet levels in a row return to idle. */
fun SidebarOverlayService.applyAudioIndicatorRms(level: Float) {
    // Bar animation stops once processing has begun.
    if (audioFlowProcessing || audioWaveBars.isEmpty()) return
    if (level < 0.5f) {
        // With levels 0.2, 0.3, 0.1 and 0.4, the fourth one resets the bars to idle; any level of
        // 0.5 or more restarts the count.
        if (++audioRmsQuietStreak >= 4) setIdleListeningWaveHeights()
        return
    }
    audioRmsQuietStreak = 0
    val shares = floatArrayOf(0.55f, 1f, 0.8f, 0.45f)
    // Scale is 1 + level/10 × 1.6 × share, with level clamped to 0..10. Level 10 on the share-1
    // bar gives 2.6, and level 5 on the 0.55 bar gives 1.44. The shares repeat every four bars.
    audioWaveBars.forEachIndexed { i, bar ->
        bar.animate().scaleY(1f + level.coerceIn(0f, 10f) / 10f * 1.6f * shares[i % shares.size]).setDuration(80L).start()
    }
}

/** Switches the dock to its processing state (once) and names the step for accessibility. */
fun SidebarOverlayService.updateAudioIndicatorLabel(label: String) {
    val dock = audioFlowDockView ?: return
    dock.contentDescription = label
    // The label updates on every call, but the switch to processing happens only once, so the
    // orbit's enter animation never replays.
    if (audioFlowProcessing) return
    audioFlowProcessing = true
    audioListeningGroup?.visibility = View.GONE
    audioProcessingOrbitView?.let { orbit ->
        orbit.visibility = View.VISIBLE
        orbit.prepareForEnter()
        orbit.playEnterAnimation()
    }
}

fun SidebarOverlayService.stopProcessingWavePulse() {
    audioProcessingOrbitView?.apply { stopSpinning(); stopLogoPulse() }
}

fun SidebarOverlayService.animateAudioDockContentExit(onEnd: () -> Unit) {
    // Without such a parent, onEnd runs at once, so the caller's follow-up is never skipped.
    val content = (audioListeningGroup?.parent as? View) ?: return onEnd()
    content.animate().alpha(0f).setDuration(120L).withEndAction(onEnd).start()
}

/**
 * Asks for raw 16-bit little-endian PCM at sampleRate, with quality as the operating point;
 * partials are enabled so interim transcripts arrive.
 */
fun SidebarOverlayService.buildSpeechmaticsRealtimeStartMessage(language: String, sampleRate: Int, quality: String): String =
    JSONObject()
        .put("message", "StartRecognition")
        .put("audio_format", JSONObject().put("type", "raw").put("encoding", "pcm_s16le").put("sample_rate", sampleRate))
        .put(
            "transcription_config",
            JSONObject().put("language", language).put("operating_point", quality).put("enable_partials", true),
        )
        .toString()

/** The transcript of an AddTranscript / AddPartialTranscript message; null when blank. */
fun SidebarOverlayService.extractSpeechmaticsTranscriptText(obj: JSONObject): String? =
    obj.optJSONObject("metadata")?.optString("transcript", "")?.trim()?.takeIf { it.isNotEmpty() }

/** The audio_flow tool: listens with the chosen speech-to-text and types the result into the focused field. */
fun SidebarOverlayService.startAudioFlow() {
    // While an agent session or the dock is up the tool does nothing, so two captures never share
    // the mic.
    if (agentSessionActive || isAudioFlowDockUiActive) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Without record permission, the deep link is opened instead and no dock is shown.
        openAgentDeepLink("needsMic=1")
        return
    }
    showAudioFlowDock()
    val p = geminiPrefs(this)
    val onRms: (Float) -> Unit = { applyAudioIndicatorRms(it) }
    // Clearing the manual stop makes a later stop tap a no-op. The transcript is then handled in
    // audio-flow mode, and the dock hides when that handling ends.
    val done: (String?) -> Unit = { text ->
        audioManualStopAction = null
        processVoiceToTextTranscript(text, false) { hideAudioFlowDock() }
    }
    val speechmaticsKey = p.getString("speechmaticsApiKey", "").orEmpty().trim()
    // An unknown provider, or "speechmatics" without a key, falls back to the platform recognizer.
    when (p.getString("sttProvider", "android")) {
        "parakeet" -> transcribeWithParakeet(loadParakeetModelDir(), onRms, { stop -> audioManualStopAction = stop }, done)
        "speechmatics" -> if (speechmaticsKey.isNotEmpty()) {
            transcribeWithSpeechmaticsRealtime(speechmaticsKey, p.getString("sttQuality", "enhanced").orEmpty(), onRms, done)
        } else {
            transcribeOnce(onRms, done)
        }
        else -> transcribeOnce(onRms, done)
    }
}

/** One utterance through the platform recognizer; cb gets the best text or null, once. */
private fun SidebarOverlayService.transcribeOnce(onRms: (Float) -> Unit, cb: (String?) -> Unit) {
    // With no recognizer, cb(null) runs at once and nothing is inserted.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) return cb(null)
    val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
    // Shared with the listener, so that the listener and hardTimeout deliver cb only once between
    // them.
    val finished = Ref.BooleanRef()
    val bestPartial = Ref.ObjectRef<String?>()
    // A soft stop: stopListening lets the recognizer finish with what it has heard. The manual
    // stop and the 60 s timer both use it.
    val timeout = Runnable { try { recognizer.stopListening() } catch (_: Exception) {} }
    // If nothing has finished 10 s after the soft stop, the recognizer is destroyed and the best
    // partial is delivered instead.
    val hardTimeout = Runnable {
        if (finished.element) return@Runnable
        finished.element = true
        try { recognizer.destroy() } catch (_: Exception) {}
        abandonMicAudioFocus()
        cb(bestPartial.element?.trim()?.takeIf { it.isNotEmpty() })
    }
    recognizer.setRecognitionListener(TranscribeOnceRecognitionListener(onRms, finished, this, timeout, hardTimeout, recognizer, cb, bestPartial))
    // The focus result is ignored; listening goes ahead either way.
    requestTransientMicAudioFocus()
    audioManualStopAction = { timeout.run() }
    recognizer.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
    )
    mainHandler.postDelayed(timeout, 60_000L)
    mainHandler.postDelayed(hardTimeout, 70_000L)
}

/**
 * Streams 16 kHz PCM to the Speechmatics realtime endpoint (the "speechmaticsRealtimeUrl" setting)
 * until stopped; cb gets the final segments joined, else the latest partial, else null.
 */
private fun SidebarOverlayService.transcribeWithSpeechmaticsRealtime(
    apiKey: String,
    quality: String,
    onRms: (Float) -> Unit,
    cb: (String?) -> Unit,
) {
    val url = geminiPrefs(this).getString("speechmaticsRealtimeUrl", SPEECHMATICS_REALTIME_URL).orEmpty()
    // Reset before the thread starts, so a stop left over from an earlier capture cannot end this
    // one. A manual stop only sets the flag, which the loop checks after each chunk.
    speechmaticsStopRequested = false
    audioManualStopAction = { speechmaticsStopRequested = true }
    // Socket and mic work happen on this thread; the level and the result go back through
    // mainHandler.
    Thread {
        val wsRef = AtomicReference<WebSocket?>()
        val failure = AtomicReference<String?>()
        val ready = CountDownLatch(1)
        val ended = CountDownLatch(1)
        val partial = AtomicReference<String?>()
        val lock = Object()
        // Guarded by lock, because the listener adds segments from the socket's threads.
        val finals = ArrayList<String?>()
        val client = OkHttpClient()
        val listener = SpeechmaticsRealtimeSocketListener(
            wsRef, this, "en", 16000, quality, failure, ready, ended, partial, lock, finals,
        )
        val ws = client.newWebSocket(Request.Builder().url(url).header("Authorization", "Bearer $apiKey").build(), listener)
        // Recording starts only if the socket signals ready within 10 s with no failure; otherwise
        // the thread goes straight to closing.
        val recorder = if (ready.await(10, TimeUnit.SECONDS) && failure.get() == null) {
            buildAudioRecordForCapture(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192)
        } else {
            null
        }
        // If focus is denied, the recorder that was built is released without recording.
        if (recorder != null && requestTransientMicAudioFocus()) {
            var chunks = 0
            try {
                recorder.startRecording()
                // 3200 bytes are 1600 16-bit samples, which is 100 ms at 16 kHz mono.
                val buf = ByteArray(3200)
                val startMs = System.currentTimeMillis()
                // The loop ends on a manual stop, on a failure reported by the listener, or after
                // 120 s.
                while (!speechmaticsStopRequested && failure.get() == null && System.currentTimeMillis() - startMs < 120_000L) {
                    val bytesRead = recorder.read(buf, 0, buf.size)
                    // A negative read is an error code and ends capture; a read of zero just tries
                    // again.
                    if (bytesRead < 0) break
                    if (bytesRead == 0) continue
                    ws.send(buf.toByteString(0, bytesRead))
                    // Counts the audio messages sent, and is reported as last_seq_no in
                    // EndOfStream.
                    chunks++
                    var sum = 0.0
                    for (i in 0 until bytesRead / 2) {
                        // Little-endian: the low byte is masked and the high byte carries the
                        // sign. The bytes 0x00, 0x80 give -32768.
                        val sample = ((buf[2 * i].toInt() and 0xFF) or (buf[2 * i + 1].toInt() shl 8)).toShort().toDouble()
                        sum += sample * sample
                    }
                    // RMS as a fraction of full scale, times 120, clamped to 0..10. An RMS of 1000
                    // gives about 3.66, and anything under about 137 counts as quiet.
                    val level = (Math.sqrt(sum / (bytesRead / 2).coerceAtLeast(1)) / 32768.0 * 120.0).toFloat().coerceIn(0f, 10f)
                    mainHandler.post { onRms(level) }
                }
            } catch (_: Exception) {
            } finally {
                // The finally block releases the recorder and focus even when capture throws.
                try { recorder.stop() } catch (_: Exception) {}
                recorder.release()
                abandonMicAudioFocus()
            }
            // The end message comes after the last chunk, and the wait of up to 10 s lets late
            // final segments arrive before closing.
            ws.send(JSONObject().put("message", "EndOfStream").put("last_seq_no", chunks).toString())
            ended.await(10, TimeUnit.SECONDS)
        } else {
            recorder?.release()
        }
        ws.close(1000, null)
        // A new client is made per capture, so its threads are shut down here.
        client.dispatcher.executorService.shutdown()
        // Final segments are joined with spaces under the lock; with none, the latest partial is
        // used, and blank text becomes null.
        val text = synchronized(lock) { finals.filterNotNull().joinToString(" ") }.trim()
            .ifEmpty { partial.get()?.trim().orEmpty() }
        // A failure is only logged; the callback still gets whatever text arrived.
        failure.get()?.let { SidePlusAgentDebugLog.w(applicationContext, "speechmatics: $it") }
        mainHandler.post { cb(text.ifEmpty { null }) }
    }.start()
}

/**
 * Ends a capture. Agent: the transcript is parsed and run as a command, or answered when it is a
 * question; the reply is shown. Audio flow: the transcript is polished by the on-device model when
 * one is set, snippets are applied when both enabled and applyToAudioFlow are on, and the text goes
 * into the focused field. Both record an essential speech entry; onDone runs on the main thread at
 * the end.
 */
fun SidebarOverlayService.processVoiceToTextTranscript(transcript: String?, agent: Boolean, onDone: () -> Unit) {
    val raw = transcript?.trim().orEmpty()
    // Taken and cleared up front, so the audio path is attached to at most this one entry and is
    // dropped when the transcript is empty.
    val audioPath = pendingEssentialSpeechAudioPath
    pendingEssentialSpeechAudioPath = null
    if (raw.isEmpty()) {
        // Empty or not, onDone still runs, so the dock closes.
        if (agent) Toast.makeText(this, "No speech detected", Toast.LENGTH_SHORT).show()
        onDone()
        return
    }
    updateAudioIndicatorLabel(if (agent) "Thinking" else "Refining")
    val ctx = applicationContext
    // With the cloud provider the path is empty, so parsing, answering and polishing get no
    // on-device model.
    val modelPath = if (loadAiProvider(ctx) == "cloud") "" else loadOnDeviceModelPath(ctx).trim()
    Thread {
        val sid = SidePlusAgentDebugLog.newSessionId()
        val action = if (agent) SidePlusAgentParser.parse(ctx, raw, modelPath, sessionId = sid) else null
        val answer = (action as? SidePlusAgentAction.Ask)?.let { SidePlusAgentAnswerer.answer(ctx, modelPath, it.question) }
        // Audio flow polishes first and applies snippets after, so keywords are matched in the
        // polished text.
        val text = if (agent) raw else applyAudioSnippets(ctx, polishDictation(ctx, modelPath, raw))
        mainHandler.post {
            // A null action, which is always the case in audio flow, inserts the text; whether the
            // insert succeeded is not checked.
            val final = if (action == null) {
                insertIntoFocusedField(text)
                text
            } else {
                // An answer is used in place of executing the action; an exception from the
                // executor becomes a failed result carrying its message, or "Failed".
                val result = answer ?: try {
                    SidePlusActionExecutor.execute(this, action, sid)
                } catch (e: Exception) {
                    SidePlusActionExecutor.ActionResult(false, e.message ?: "Failed")
                }
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                result.message
            }
            // Records the raw transcript together with what came of it: the inserted text or the
            // result message.
            SidePlusEssentialSpeechHistory.append(ctx, raw, final, audioPath)
            onDone()
        }
    }.start()
}

private fun polishDictation(ctx: Context, modelPath: String, raw: String): String {
    if (modelPath.isEmpty()) return raw
    val intensity = geminiPrefs(ctx).getInt("audioFlowIntensity", 50)
    val out = SidePlusLlmManager.generateRewrite(ctx, modelPath, SidePlusGemmaPrompts.buildPolishTextPrompt(raw, intensity), intensity)
    // A null or blank rewrite falls back to the raw text, so polishing never empties the
    // dictation.
    return out?.let { SidePlusGemmaPrompts.stripModelOutput(it) }?.takeIf { it.isNotBlank() } ?: raw
}

/** The file and keys SidePlusSnippetsPrefsModule writes. */
private fun loadAudioSnippetConfig(ctx: Context): AudioSnippetConfig {
    val p = ctx.getSharedPreferences("sideplus_snippets", Context.MODE_PRIVATE)
    val snippets = try {
        // Malformed JSON gives no snippets at all; entries with a blank keyword are dropped.
        val arr = JSONArray(p.getString("snippetsJson", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { AudioSnippetEntry(it.optString("keyword"), it.optString("text"), it.optLong("createdAt")) }
            .filter { it.keyword.isNotBlank() }
    } catch (_: Exception) {
        emptyList()
    }
    // enabled defaults to true but applyToAudioFlow to false, so snippets stay off for audio flow
    // until applyToAudioFlow is set.
    return AudioSnippetConfig(
        p.getBoolean("enabled", true),
        p.getBoolean("caseSensitive", false),
        p.getBoolean("applyToAudioFlow", false),
        snippets,
    )
}

/** Each spoken keyword (a whole word or phrase; longest first, then newest) becomes its snippet text. */
private fun applyAudioSnippets(ctx: Context, text: String): String {
    val config = loadAudioSnippetConfig(ctx)
    if (!config.enabled || !config.applyToAudioFlow) return text
    val options = if (config.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
    // Longest keywords go first, so "brb now" is replaced before "brb"; on equal length the newer
    // createdAt goes first. The lookarounds make the keyword match only as a whole word or phrase,
    // and the escaping treats both keyword and text literally. Each replacement runs on the
    // previous result.
    return config.snippets.sortedWith(compareByDescending<AudioSnippetEntry> { it.keyword.length }.thenByDescending { it.createdAt })
        .fold(text) { acc, s ->
            acc.replace(Regex("(?<!\\w)" + Regex.escape(s.keyword.trim()) + "(?!\\w)", options), Regex.escapeReplacement(s.value))
        }
}

/**
 * A depth-first search in which the first focused editable node found wins.
 */
private fun focusedEditable(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
    if (node == null) return null
    if (node.isFocused && node.isEditable) return node
    for (i in 0 until node.childCount) focusedEditable(node.getChild(i))?.let { return it }
    return null
}

/** Inserts at the cursor of the focused editable field through the accessibility service. */
private fun insertIntoFocusedField(text: String): Boolean {
    // With no service instance or no focused editable field, the text is dropped and false is
    // returned.
    val node = focusedEditable(SidePlusAccessibilityService.instance?.rootInActiveWindow) ?: return false
    // While the hint is shown, the node's text is the hint, so the field is treated as empty.
    val old = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
    // An out-of-range start appends at the end, and an end outside start..length collapses to
    // start. For example, "hello" with selection 1..3 and text "X" gives "hXlo" with the cursor at
    // 2.
    val start = node.textSelectionStart.takeIf { it in 0..old.length } ?: old.length
    val end = node.textSelectionEnd.takeIf { it in start..old.length } ?: start
    val out = old.substring(0, start) + text + old.substring(end)
    val set = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, out)
    })
    // Puts the cursor after the inserted text; only the set-text result is returned.
    node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start + text.length)
        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, start + text.length)
    })
    return set
}
