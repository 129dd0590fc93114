/*
 * Records mono 16-bit PCM from the microphone into a WAV file in the cache directory and reports
 * its path, or null, through SpeechmaticsCaptureBridge. onCreate checks the microphone permission.
 * startCapture then takes audio focus, opens an AudioRecord by trying sample rates and sources,
 * and starts a daemon thread. That thread writes a placeholder header and appends PCM, reporting a
 * level for each buffer. It stops on silence, timeout, empty reads, or a stop flag from the
 * activity or the bridge. Its finally block releases the recorder, writes the real header and
 * gives focus back, then the result is posted to the main thread.
 */
package com.brivotix.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.sqrt

class SpeechmaticsCaptureActivity : Activity() {

    /**
     * Only the capture thread writes these timing and speech fields, and runCaptureLoop resets
     * them before its loop starts.
     */
    private var startedAtMs = 0L
    private var lastVoiceMs = 0L
    private var firstSpeechMs = 0L
    private var startedSpeech = false
    /**
     * Set only once an AudioRecord has initialized; releaseRecorder stops it, releases it and sets
     * it back to null.
     */
    private var recorder: AudioRecord? = null
    private var outFile: File? = null

    /**
     * Set by deliverOnce so the bridge receives at most one result from this activity instance.
     */
    @Volatile private var delivered = false
    /**
     * Written on the main thread by onDestroy and startCapture and read by the capture thread each
     * loop pass; the volatile makes the write visible there.
     */
    @Volatile private var stopRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // No file has been created at this point, so the result is simply null.
            deliverOnce(null)
            finish()
            return
        }
        startCapture()
    }

    override fun onDestroy() {
        // The loop exits at its next check, and its finally block still stops the recorder and
        // writes the header.
        stopRequested = true
        super.onDestroy()
    }

    /**
     * True only after a granted request, so abandonAudioFocus does nothing when focus was refused
     * or never asked for.
     */
    private var audioFocusHeld = false
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Returns whether capture may go on: true when there is no AudioManager or the request throws,
     * otherwise whether focus was granted.
     */
    private fun requestAudioFocus(): Boolean {
        val am = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return true
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SidePlusPlatformHelper.noOpTask()
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // The listener ignores focus changes, so losing focus later does not stop the
                // recording.
                val req = SidePlusPlatformHelper.buildFocusRequest(
                    SidePlusPlatformHelper.withAudioAttributes(
                        SidePlusPlatformHelper.withFocusListener(
                            SidePlusPlatformHelper.newExclusiveFocusBuilder(),
                            AudioManager.OnAudioFocusChangeListener { }
                        ),
                        attrs
                    )
                )
                // Kept so that abandonAudioFocus can hand the same request object back.
                audioFocusRequest = req
                val result = SidePlusPlatformHelper.requestFocus(am, req)
                audioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                audioFocusHeld
            } else {
                @Suppress("DEPRECATION")
                val result = am.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
                audioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                audioFocusHeld
            }
        } catch (_: Exception) {
            // A failed request is treated as permission to record rather than as a refusal.
            true
        }
    }

    private fun abandonAudioFocus() {
        // The finally block clears the state even if abandoning throws, so a second call
        // (releaseRecorder and the loop both call this) returns at once.
        if (!audioFocusHeld) return
        val am = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = audioFocusRequest ?: return
                SidePlusPlatformHelper.abandonFocus(am, req)
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (_: Exception) {
        } finally {
            audioFocusHeld = false
            audioFocusRequest = null
        }
    }

    private fun startCapture() {
        // The millisecond timestamp in the name gives each capture its own file.
        val f = File(cacheDir, "speechmatics_capture_${System.currentTimeMillis()}.wav")
        outFile = f

        // Focus is taken before any recorder is opened; a refusal ends the activity with a null
        // result.
        if (!requestAudioFocus()) {
            deliverOnce(null)
            finish()
            return
        }

        val init = buildAudioRecordWithFallback(
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val localRecorder = init?.record

        // No rate and source pair initialized, so focus is released again before the null result.
        if (init == null || localRecorder == null || localRecorder.state != AudioRecord.STATE_INITIALIZED) {
            abandonAudioFocus()
            deliverOnce(null)
            finish()
            return
        }

        recorder = localRecorder
        stopRequested = false

        // Read audio on a background thread.
        // Daemon, so a blocked read cannot keep the process alive.
        Thread({
            // The thread gets the local recorder and the chosen rate and buffer size, so it never
            // reads the recorder field that releaseRecorder clears.
            runCaptureLoop(f, localRecorder, init.bufferSize, init.sampleRate)
        }, "SpeechmaticsAudioRecord").apply { isDaemon = true; start() }
    }

    private fun runCaptureLoop(f: File, localRecorder: AudioRecord, bufSize: Int, sampleRate: Int) {
        // If the file cannot be opened, the recorder is released and null is delivered on the main
        // thread before any bytes are written.
        val raf = try { RandomAccessFile(f, "rw") } catch (_: Exception) {
            releaseRecorder()
            runOnUiThread { deliverOnce(null); finish() }
            return
        }

        // Counts audio bytes only and becomes the data chunk size. At 44.1 kHz, 35 s comes to
        // about 3.1 MB, well inside Int range.
        var pcmBytes = 0
        try {
            // Reserves the 44-byte WAV header, which patchWavHeader fills in once the data size is
            // known.
            repeat(44) { raf.writeByte(0) }

            localRecorder.startRecording()
            if (localRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                // Throwing skips the loop. The finally block then writes a header with zero data,
                // and the 44-byte file fails the size check in deliverRecordedFile.
                throw IllegalStateException("AudioRecord did not enter RECORDING state")
            }

            val buf = ByteArray(bufSize)
            // The clocks start only once recording is confirmed, so the 10 s and 35 s limits do
            // not include setup time.
            startedAtMs = System.currentTimeMillis()
            lastVoiceMs = startedAtMs
            firstSpeechMs = 0L
            startedSpeech = false

            // Auto-stop: no speech within 10 s, 4 s of silence after speech (from 9 s on),
            // or 35 s at most.
            var consecutiveNoData = 0
            // Each empty read is followed by a 90 ms sleep, so 24 in a row take at least about 2.2
            // s.
            val maxNoDataFrames = 24 // about 2 s of empty reads
            while (!stopRequested && !SpeechmaticsCaptureBridge.isStopRequested()) {
                // A read that throws counts as an empty read, the same as 0 or a negative error
                // code.
                val n = try { localRecorder.read(buf, 0, buf.size) } catch (_: Exception) { -1 }
                if (n <= 0) {
                    // Any successful read resets the counter, so only an unbroken run of failures
                    // ends the capture.
                    if (++consecutiveNoData >= maxNoDataFrames) break
                    try { Thread.sleep(90) } catch (_: Exception) {}
                    continue
                }
                consecutiveNoData = 0
                raf.write(buf, 0, n)
                pcmBytes += n

                var sumSq = 0.0
                var samples = 0
                var i = 0
                // Decodes little-endian 16-bit samples; an odd trailing byte is ignored. Example:
                // bytes 0x38, 0xFF become 0x38 or 0xFFFFFF00, which is -200 as a Short.
                while (i + 1 < n) {
                    val s =
                        ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort()
                    sumSq += (s.toInt() * s.toInt().toDouble())
                    samples++
                    i += 2
                }
                val meanSq = if (samples > 0) sumSq / samples else 0.0
                val rms = sqrt(meanSq)
                // Scale PCM RMS (0-32767) to a 0-10 level.
                val scaledRms = (rms / 32768.0 * 120.0).toFloat().coerceIn(0f, 10f)
                SpeechmaticsCaptureBridge.deliverRms(scaledRms)
                val now = System.currentTimeMillis()
                // A buffer with RMS 80 or more counts as voice, which is about 0.29 on the scaled
                // level.
                if (rms >= 80.0) {
                    startedSpeech = true
                    if (firstSpeechMs == 0L) firstSpeechMs = now
                    lastVoiceMs = now
                }
                val elapsed = now - startedAtMs
                val sinceFirstSpeech = if (firstSpeechMs > 0L) now - firstSpeechMs else 0L
                val minElapsedForAnySpeechSilenceStop = 9000L
                val silenceSinceVoice = now - lastVoiceMs
                val silenceThresholdMs = 4000L
                // Example: speech runs from 2 s to 6 s. At 9 s the silence is only 3 s, so capture
                // goes on, and at 10 s the silence reaches 4 s and capture stops. Short speech at
                // 8 s also waits until sinceFirstSpeech reaches 4 s.
                val endOfUtterance =
                    elapsed >= minElapsedForAnySpeechSilenceStop &&
                        startedSpeech &&
                        sinceFirstSpeech >= silenceThresholdMs &&
                        silenceSinceVoice >= silenceThresholdMs
                // Applies only while no buffer has reached the voice threshold.
                val noSpeechTimeout = !startedSpeech && elapsed >= 10_000L
                // Caps the recording even during speech; all three limits are checked only after a
                // non-empty read.
                val hardStop = elapsed >= 35_000L
                if (endOfUtterance || noSpeechTimeout || hardStop) break
            }
        } catch (_: Exception) {
        } finally {
            try {
                // Stops the local recorder even if releaseRecorder already cleared the field; a
                // repeated stop throws at most, and that is swallowed.
                localRecorder.stop()
            } catch (_: Exception) {
            }
            releaseRecorder()
            try {
                // The header is written before close, with the counted data size and the rate
                // actually used; if this fails, the placeholder zeros stay.
                try { patchWavHeader(raf, pcmBytes, sampleRate, 1, 16) } catch (_: Exception) {}
                raf.close()
            } catch (_: Exception) {
            }
            abandonAudioFocus()
        }
        // Deliver the recorded file on the main thread.
        runOnUiThread { deliverRecordedFile() }
    }

    private fun deliverRecordedFile() {
        val out = outFile
        // The file must exceed 1024 bytes, that is 44 header bytes plus at least 981 bytes of PCM.
        // At 16 kHz mono that is about 31 ms of audio.
        val path = if (out != null && out.exists() && out.length() > 1024L) out.absolutePath else null
        deliverOnce(path)
        finish()
    }

    /**
     * Runs on the capture thread on both the failure path and the normal path. It also gives up
     * focus, so focus is released even when capture fails before the loop.
     */
    private fun releaseRecorder() {
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        abandonAudioFocus()
    }

    /**
     * Carries the recorder together with the rate and buffer size it was built with; the loop uses
     * them for the read size and the header.
     */
    data class AudioInit(
        val record: AudioRecord,
        val sampleRate: Int,
        val bufferSize: Int
    )

    private fun buildAudioRecordWithFallback(channelConfig: Int, encoding: Int): AudioInit? {
        /**
         * Rates are tried in this order. The first one with a positive minimum buffer that also
         * yields an initialized recorder wins.
         */
        val sampleRateCandidates = intArrayOf(16_000, 44_100, 22_050, 11_025)
        for (rate in sampleRateCandidates) {
            val minBuf = AudioRecord.getMinBufferSize(rate, channelConfig, encoding)
            if (minBuf <= 0) continue
            // Example: a minimum of 1280 gives max(2560, 4096) = 4096, and a minimum of 5120 gives
            // 10240.
            val bufSize = maxOf(minBuf * 2, 4096)
            val rec = buildAudioRecord(
                sampleRate = rate,
                channelConfig = channelConfig,
                encoding = encoding,
                bufferSize = bufSize
            ) ?: continue
            return AudioInit(record = rec, sampleRate = rate, bufferSize = bufSize)
        }
        return null
    }

    private fun buildAudioRecord(
        sampleRate: Int,
        channelConfig: Int,
        encoding: Int,
        bufferSize: Int
    ): AudioRecord? {
        // For each rate the sources are tried in this order, and a recorder that did not
        // initialize is released before the next attempt.
        val candidates = intArrayOf(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER
        )
        for (source in candidates) {
            try {
                val rec =
                    AudioRecord(
                        source,
                        sampleRate,
                        channelConfig,
                        encoding,
                        bufferSize
                    )
                if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
                try { rec.release() } catch (_: Exception) {}
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun patchWavHeader(
        raf: RandomAccessFile,
        pcmDataSize: Int,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int
    ) {
        // Example: 16000 Hz, 1 channel, 16 bits gives a byteRate of 32000 and a blockAlign of 2.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        raf.seek(0)
        raf.writeBytes("RIFF")
        // RandomAccessFile writes big-endian, so every number is byte-reversed to the
        // little-endian order WAV uses. The RIFF size is the data size plus the 36 header bytes
        // that follow this field.
        raf.writeInt(Integer.reverseBytes(36 + pcmDataSize))
        raf.writeBytes("WAVE")
        raf.writeBytes("fmt ")
        // A fmt chunk of 16 bytes, then audio format 1, which is uncompressed PCM.
        raf.writeInt(Integer.reverseBytes(16))
        raf.writeShort(java.lang.Short.reverseBytes(1.toShort()).toInt())
        raf.writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
        raf.writeInt(Integer.reverseBytes(sampleRate))
        raf.writeInt(Integer.reverseBytes(byteRate))
        raf.writeShort(java.lang.Short.reverseBytes(blockAlign.toShort()).toInt())
        raf.writeShort(java.lang.Short.reverseBytes(bitsPerSample.toShort()).toInt())
        raf.writeBytes("data")
        raf.writeInt(Integer.reverseBytes(pcmDataSize))
    }

    private fun deliverOnce(pathOrNull: String?) {
        // Every caller runs on the main thread (onCreate, startCapture and the runOnUiThread
        // blocks), so this check and the following set cannot interleave.
        if (delivered) return
        delivered = true
        SpeechmaticsCaptureBridge.deliverResult(pathOrNull)
    }
}
