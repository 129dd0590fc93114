/*
 * Records microphone audio on a worker thread as 16 kHz mono 16-bit PCM, then passes the samples
 * to SidePlusParakeetStt and saves a WAV copy through SidePlusEssentialSpeechAudio. Level updates,
 * the early-stop handle and the result are all posted to mainHandler, and a null result means no
 * transcript. The service's speechmaticsStopRequested flag is shared state: the stop handle given
 * to the caller sets it, and the capture loop polls it. Mic audio focus is requested before
 * capture and abandoned in the finally block.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import com.brivotix.app.SidePlusEssentialSpeechAudio
import com.brivotix.app.SidePlusParakeetStt
import com.brivotix.app.SidebarOverlayService
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Hard cap of 120 seconds, checked after each successful read.
 */
private const val PARAKEET_MAX_RECORD_MS = 120_000L

/**
 * A missing key yields an empty string, and surrounding whitespace is trimmed.
 */
fun SidebarOverlayService.loadParakeetModelDir(): String =
    getSharedPreferences("sideplus_gemini", Context.MODE_PRIVATE)
        .getString("parakeetModelDir", "")
        .orEmpty()
        .trim()

fun SidebarOverlayService.transcribeWithParakeet(
    modelDir: String,
    onRmsChanged: ((Float) -> Unit)? = null,
    onReadyStop: ((() -> Unit) -> Unit)? = null,
    cb: (String?) -> Unit
) {
    // Checked before any thread or recorder is created, so a missing model fails without touching
    // the mic.
    if (!SidePlusParakeetStt.isModelDirReady(modelDir)) {
        mainHandler.post { cb(null) }
        return
    }
    Thread {
        val sampleRate = 16000
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) {
            mainHandler.post { cb(null) }
            return@Thread
        }
        // Takes twice the platform minimum, but at least 4096 bytes; for example, a minBuf of 1280
        // gives 2560, which is raised to 4096.
        val bufferSize = max(minBuf * 2, 4096)
        val recorder = buildAudioRecordForCapture(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        if (recorder == null) {
            mainHandler.post { cb(null) }
            return@Thread
        }
        // The finally block below is not reached yet, so the recorder built above has to be
        // released here.
        if (!requestTransientMicAudioFocus()) {
            try {
                recorder.release()
            } catch (e: Exception) {
            }
            mainHandler.post { cb(null) }
            return@Thread
        }
        // Cleared before the stop handle is posted so that a leftover true from an earlier capture
        // cannot end this one at once.
        speechmaticsStopRequested = false
        // Hand the caller a callback that ends the recording early.
        mainHandler.post { onReadyStop?.invoke { speechmaticsStopRequested = true } }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        val startAt = System.currentTimeMillis()
        try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("AudioRecord not recording")
            }
            val speechRmsThreshold = 80.0
            var silentIterations = 0
            var firstSoundAt = 0L
            var lastEnergyAt = 0L
            var capturedAny = false
            var n = -1
            while (!speechmaticsStopRequested) {
                n = try {
                    recorder.read(buf, 0, buf.size)
                } catch (e: Exception) {
                    -1
                }
                if (n > 0) {
                    out.write(buf, 0, n)
                } else {
                    // Empty or failed reads are counted. After 24 of them in a row, with a 25 ms
                    // sleep each time (about 600 ms), capture ends. A pass that gets audio and
                    // does not stop resets the count.
                    silentIterations++
                    if (silentIterations >= 24) break
                    try {
                        Thread.sleep(25L)
                    } catch (e: Exception) {
                    }
                    continue
                }
                var sum = 0.0
                var sampleCount = 0
                var off = 0
                // Little-endian 16-bit PCM samples.
                while (off + 1 < n) {
                    // The low byte is masked, and the high byte keeps its sign.
                    val sample = ((buf[off].toInt() and 0xFF) or (buf[off + 1].toInt() shl 8)).toShort()
                    sum += sample.toDouble() * sample.toDouble()
                    sampleCount++
                    off += 2
                }
                val rms = if (sampleCount > 0) kotlin.math.sqrt(sum / sampleCount.toDouble()) else 0.0
                // For example, an rms of 1000 gives 1000/32768*120 ≈ 3.66. Any rms above about
                // 2731 is clamped to 10.
                val uiLevel = (rms / 32768.0 * 120.0).toFloat().coerceIn(0f, 10f)
                mainHandler.post { onRmsChanged?.invoke(uiLevel) }
                val now = System.currentTimeMillis()
                if (rms >= speechRmsThreshold) {
                    capturedAny = true
                    if (firstSoundAt == 0L) firstSoundAt = now
                    lastEnergyAt = now
                }
                // Stop when nothing was heard, after a long enough quiet stretch following speech, or at the hard limit.
                val totalMs = now - startAt
                if (!capturedAny && totalMs >= 15_000L) break
                // After 15 s with speech, capture stops only once speech began at least 8 s ago
                // and the last loud chunk was at least 8 s ago.
                if (capturedAny && totalMs >= 15_000L) {
                    val speechMs = if (firstSoundAt > 0L) now - firstSoundAt else 0L
                    val quietMs = now - lastEnergyAt
                    if (speechMs >= 8_000L && quietMs >= 8_000L) break
                }
                if (totalMs >= PARAKEET_MAX_RECORD_MS) break
                silentIterations = 0
            }
        } catch (e: Exception) {
        } finally {
            // Each cleanup step is guarded on its own, so a failing stop still lets release and
            // the focus release run.
            try {
                recorder.stop()
            } catch (e: Exception) {
            }
            try {
                recorder.release()
            } catch (e: Exception) {
            }
            abandonMicAudioFocus()
        }
        val pcm = out.toByteArray()
        // 16000*2/10 = 3200 bytes, which is 0.1 s of audio. Anything shorter is reported as null.
        if (pcm.size < sampleRate * 2 / 10) {
            mainHandler.post { cb(null) }
            return@Thread
        }
        // An odd trailing byte is dropped.
        val shorts = ShortArray(pcm.size / 2)
        var si = 0
        var i = 0
        while (i + 1 < pcm.size) {
            shorts[si++] = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort()
            i += 2
        }
        mainHandler.post { updateAudioIndicatorLabel("Transcribing") }
        // Runs on the worker thread, so model inference does not block the main thread.
        val text = SidePlusParakeetStt.transcribePcm16(applicationContext, modelDir, shorts, sampleRate)
        val audioPath = SidePlusEssentialSpeechAudio.saveWav(applicationContext, shorts, sampleRate)
        mainHandler.post {
            // Set before cb runs so that the callback can read the saved WAV path.
            pendingEssentialSpeechAudioPath = audioPath
            cb(text)
        }
    }.start()
}
