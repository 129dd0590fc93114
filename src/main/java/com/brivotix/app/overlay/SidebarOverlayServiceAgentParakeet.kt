/*
 * Records 16 kHz mono 16-bit audio on a background thread, decides when to stop from a per-chunk
 * loudness measure, and passes the recording to SidePlusParakeetStt for transcription. The
 * function first checks the model directory, then builds an AudioRecord and takes transient mic
 * focus. It then reads chunks until the shared speechmaticsStopRequested flag is set, reads fail
 * repeatedly, or a timing rule fires. Every call to cb is posted through mainHandler. When
 * agentUserCancelled is found set after capture or after transcription, cb is not called at all.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import com.brivotix.app.SidePlusAgentDebugLog
import com.brivotix.app.SidePlusEssentialSpeechAudio
import com.brivotix.app.SidePlusParakeetStt
import com.brivotix.app.SidebarOverlayService
import java.io.ByteArrayOutputStream

/**
 * Hard limits for one capture: any capture ends after two minutes. It also ends after 15 s if no
 * chunk has reached the loudness threshold.
 */
private const val AGENT_MAX_CAPTURE_MS = 120000L
private const val AGENT_MIN_CAPTURE_MS = 15000L
/**
 * Measured from the first loud chunk, not summed over loud chunks, and it must pass before silence
 * may end a capture.
 */
private const val AGENT_MIN_SPEECH_ACTIVE_MS = 8000L
private const val AGENT_NO_SPEECH_TIMEOUT_MS = 15000L
private const val AGENT_SILENCE_TIMEOUT_MS = 8000L
/**
 * Compared with each chunk's RMS in raw 16-bit sample units. A chunk at or above it counts as
 * speech and refreshes lastSpeechMs.
 */
private const val AGENT_SPEECH_RMS_THRESHOLD = 80.0

internal fun SidebarOverlayService.transcribeWithParakeetAgent(
    modelDir: String,
    onRmsChanged: ((Float) -> Unit)? = null,
    onReadyStop: ((() -> Unit) -> Unit)? = null,
    silenceTimeoutMs: Long = AGENT_SILENCE_TIMEOUT_MS,
    cb: (String?) -> Unit
) {
    val appCtx: Context = applicationContext
    // A missing model still gets its null posted rather than called inline, so callers see the
    // same asynchronous delivery as on success.
    if (!SidePlusParakeetStt.isModelDirReady(modelDir)) {
        SidePlusAgentDebugLog.w(appCtx, "parakeet:model not ready dir=$modelDir")
        mainHandler.post { cb(null) }
        return
    }
    SidePlusAgentDebugLog.d(
        appCtx,
        "parakeet:capture begin modelDir=$modelDir silenceMs=$silenceTimeoutMs"
    )

    Thread {
        val recorder = buildAudioRecordForCapture(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            run {
                // The buffer is twice the platform minimum but at least 4096 bytes. For example, a
                // minimum of 1280 gives 2560, which is raised to 4096. The return@Thread below
                // leaves the whole thread lambda, not just this run block.
                val minSize = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                if (minSize <= 0) {
                    SidePlusAgentDebugLog.e(
                        appCtx,
                        "parakeet:capture AudioRecord min buffer size invalid"
                    )
                    mainHandler.post { cb(null) }
                    return@Thread
                }
                (minSize * 2).coerceAtLeast(4096)
            }
        )
        if (recorder == null) {
            SidePlusAgentDebugLog.e(appCtx, "parakeet:capture AudioRecord build failed")
            mainHandler.post { cb(null) }
            return@Thread
        }
        // The recorder already exists here, and the finally block further down does not cover this
        // path, so it is released by hand on denial.
        if (!requestTransientMicAudioFocus()) {
            SidePlusAgentDebugLog.w(appCtx, "parakeet:capture mic audio focus denied")
            try {
                recorder.release()
            } catch (e: Exception) {
            }
            mainHandler.post { cb(null) }
            return@Thread
        }

        // Cleared before the loop so a stop left over from an earlier capture cannot end this one
        // at once. The setter handed to onReadyStop lets the caller end capture early.
        speechmaticsStopRequested = false
        mainHandler.post { onReadyStop?.invoke { speechmaticsStopRequested = true } }

        val pcmBuffer = ByteArrayOutputStream()
        val readChunk = ByteArray(4096)
        var speechStarted = false
        var speechActiveStartMs = 0L
        var lastSpeechMs = 0L
        val startMs = System.currentTimeMillis()
        var stopReason = "manual"
        var captureError: Exception? = null
        try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("AudioRecord not recording")
            }
            var nullStreak = 0
            val vuThrottleMs = 50L
            var lastVuMs = 0L
            while (!speechmaticsStopRequested) {
                var read = -1
                try {
                    read = recorder.read(readChunk, 0, readChunk.size)
                } catch (e: Exception) {
                    read = -1
                }
                // A zero, negative or throwing read counts as empty. After 24 in a row with 25 ms
                // sleeps, about 0.6 s, the loop ends with stopReason still manual, and the audio
                // gathered so far still goes on to transcription.
                if (read <= 0) {
                    // Give up after repeated empty reads.
                    if (++nullStreak >= 24) {
                        stopReason = "manual"
                        break
                    }
                    try { Thread.sleep(25) } catch (e: Exception) {}
                    continue
                }
                nullStreak = 0
                pcmBuffer.write(readChunk, 0, read)

                // RMS over the little-endian 16-bit samples of this chunk.
                var sumSq = 0.0
                var count = 0
                var i = 0
                while (i + 1 < read) {
                    // The low byte is masked to 0..255 and the high byte keeps its sign. So bytes
                    // 0x34, 0x12 give 4660 and 0x00, 0xFF give -256. The square is an Int, and
                    // even (-32768)^2 fits.
                    val lo = readChunk[i].toInt() and 0xFF
                    val hi = readChunk[i + 1].toInt() shl 8
                    val sample = (hi or lo).toShort()
                    sumSq += sample * sample
                    count++
                    i += 2
                }
                val rms = if (count > 0) Math.sqrt(sumSq / count) else 0.0

                // Maps RMS to a 0..10 meter value: an RMS of 80 gives about 0.29, and about 2731
                // or louder hits the cap of 10. Meter updates are posted at most every 50 ms.
                val uiLevel = rms / 32768.0 * 120.0
                val vu = uiLevel.toFloat().coerceIn(0f, 10f)
                val now = System.currentTimeMillis()
                if (now - lastVuMs >= vuThrottleMs) {
                    mainHandler.post {
                        if (!agentUserCancelled) onRmsChanged?.invoke(vu)
                    }
                    lastVuMs = now
                }
                if (rms >= AGENT_SPEECH_RMS_THRESHOLD) {
                    // speechActiveStartMs is set only on the first loud chunk and never reset, so
                    // later pauses do not restart it.
                    if (!speechStarted) speechActiveStartMs = now
                    speechStarted = true
                    lastSpeechMs = now
                }
                val elapsed = now - startMs
                val speechActiveMs = if (speechActiveStartMs > 0L) now - speechActiveStartMs else 0L

                val noSpeechTimeout = !speechStarted && elapsed >= AGENT_NO_SPEECH_TIMEOUT_MS
                // With the default 8 s gap, suppose speech first comes at 2 s and last at 12 s. At
                // 20 s, elapsed is 20 s, active time 18 s and silence 8 s, so capture stops.
                // Speech first heard at 10 s cannot be ended by silence before 18 s.
                val silenceAfterSpeech = elapsed >= AGENT_MIN_CAPTURE_MS &&
                    speechStarted &&
                    speechActiveMs >= AGENT_MIN_SPEECH_ACTIVE_MS &&
                    now - lastSpeechMs >= silenceTimeoutMs
                val hardLimit = elapsed >= AGENT_MAX_CAPTURE_MS

                if (noSpeechTimeout || silenceAfterSpeech || hardLimit) {
                    // noSpeechTimeout needs speech not started and silenceAfterSpeech needs it
                    // started, so at most one of them holds. hard_timeout is reported only when
                    // neither does.
                    stopReason = when {
                        noSpeechTimeout -> "no_speech_timeout"
                        silenceAfterSpeech -> "silence_timeout"
                        else -> "hard_timeout"
                    }
                    speechmaticsStopRequested = true
                    break
                }
            }
        } catch (e: Exception) {
            captureError = e
        } finally {
            try {
                // Runs on every exit from the loop, including an exception, so the recorder is
                // stopped and released and mic focus is abandoned each time.
                recorder.stop()
            } catch (e: Exception) {
            }
            try {
                recorder.release()
            } catch (e: Exception) {
            }
            abandonMicAudioFocus()
        }

        // Audio read before the error is kept. The error only changes the logged reason and does
        // not skip transcription.
        if (captureError != null) {
            SidePlusAgentDebugLog.e(
                appCtx,
                "parakeet:capture error ${captureError.message}",
                captureError
            )
            stopReason = "capture_error"
        }
        val pcmBytes = pcmBuffer.toByteArray()
        SidePlusAgentDebugLog.d(
            appCtx,
            "parakeet:capture end reason=$stopReason durationMs=${System.currentTimeMillis() - startMs} " +
                "startedSpeech=$speechStarted pcmBytes=${pcmBytes.size} " +
                "speechActiveMs=${if (speechActiveStartMs > 0L) System.currentTimeMillis() - speechActiveStartMs else 0L}"
        )
        if (agentUserCancelled) {
            SidePlusAgentDebugLog.d(appCtx, "parakeet:capture discarded — user cancelled")
            return@Thread
        }
        // 100 ms of 16 kHz mono 16-bit audio.
        val minBytes = 3200
        if (pcmBytes.size < minBytes) {
            SidePlusAgentDebugLog.w(
                appCtx,
                "parakeet:capture audio too short (${pcmBytes.size} bytes)"
            )
            mainHandler.post { cb(null) }
            return@Thread
        }

        // Uses the same little-endian decoding as the loop, and an odd trailing byte is dropped.
        val shorts = ShortArray(pcmBytes.size / 2)
        var si = 0
        var bi = 0
        while (bi + 1 < pcmBytes.size) {
            val lo = pcmBytes[bi].toInt() and 0xFF
            val hi = pcmBytes[bi + 1].toInt() shl 8
            shorts[si++] = (hi or lo).toShort()
            bi += 2
        }
        mainHandler.post {
            if (!agentUserCancelled) {
                updateAudioIndicatorLabel("Transcribing")
            }
        }

        SidePlusAgentDebugLog.d(appCtx, "parakeet:transcribe begin samples=${shorts.size}")
        // The result is used directly on this thread, so the cancel check below only happens once
        // this call has returned.
        val text = SidePlusParakeetStt.transcribePcm16(
            appCtx,
            modelDir,
            shorts,
            16000
        )
        if (agentUserCancelled) {
            SidePlusAgentDebugLog.d(appCtx, "parakeet:transcribe discarded — user cancelled")
            return@Thread
        }
        // The WAV is saved only when not cancelled, and it is saved even when the text is empty.
        val capturedAudioPath = SidePlusEssentialSpeechAudio.saveWav(appCtx, shorts, 16000)
        val transcribeLog = if (text != null && !text.isBlank()) {
            "parakeet:transcribe result=\"$text\""
        } else {
            "parakeet:transcribe empty error=${SidePlusParakeetStt.getLastError() ?: "none"}"
        }
        SidePlusAgentDebugLog.d(appCtx, transcribeLog)
        // The path is stored before cb runs, so the callback can already read it. cb gets the text
        // as returned, which may be null or blank.
        mainHandler.post {
            if (!agentUserCancelled) {
                pendingEssentialSpeechAudioPath = capturedAudioPath
                cb(text)
            }
        }
    }.start()
}
