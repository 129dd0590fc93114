/*
 * Handles the events of one realtime speech-recognition WebSocket session and shares the results
 * through objects owned by the caller. When the socket opens, it sends a start message built by
 * the service and stores the socket in websocketRef. readyLatch is released by RecognitionStarted,
 * and transcriptLatch by EndOfTranscript. Partial text overwrites latestPartial, while final
 * segments are appended to finalSegments under finalSegmentsLock. On any error, the first error
 * message is kept in failure and both latches are released, so the threads waiting on them wake
 * up.
 */
package com.brivotix.app.overlay

import android.util.Log
import com.brivotix.app.SidebarOverlayService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class SpeechmaticsRealtimeSocketListener(private val websocketRef: AtomicReference<WebSocket?>,
private val service: SidebarOverlayService,
private val language: String,
private val sampleRate: Int,
private val quality: String,
private val failure: AtomicReference<String?>,
private val readyLatch: CountDownLatch,
private val transcriptLatch: CountDownLatch,
private val latestPartial: AtomicReference<String?>,
private val finalSegmentsLock: Object,
private val finalSegments: MutableList<String?>) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The socket is stored before the start message is sent, so other threads can reach the
        // socket once it is open.
        websocketRef.set(webSocket)
        Log.d("SidePlusGemini", "Speechmatics WS open code=${response.code} message=${response.message}")
        try {
            val start = service.buildSpeechmaticsRealtimeStartMessage(language, sampleRate, quality)
            Log.d("SidePlusGemini", "Speechmatics WS -> StartRecognition lang=$language rate=$sampleRate quality=$quality")
            webSocket.send(
                start
            )
        } catch (e: Exception) {
            // Only the first failure message is kept. The loop exits as soon as failure is
            // non-null, whether this call set it or another one did.
            while (!failure.compareAndSet(null,
                        e.message ?: "Failed to start Speechmatics realtime session")) {
            if (failure.get() != null) break
            }
            // Both latches are released on failure so that callers waiting for readiness or for
            // the transcript do not block.
            readyLatch.countDown()
            transcriptLatch.countDown()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Only the first 1200 characters of each frame are logged.
        Log.d("SidePlusGemini", "Speechmatics WS <- ${text.take(1200)}")
        try {
            val obj = JSONObject(text)
            // Message types other than the ones listed here are ignored.
            when (obj.optString("message", "")) {
                "RecognitionStarted" -> readyLatch.countDown()
                "AddPartialTranscript" -> service.extractSpeechmaticsTranscriptText(obj)?.let { latestPartial.set(it) }
                "AddTranscript" -> service.extractSpeechmaticsTranscriptText(obj)?.let { part ->
                    synchronized(finalSegmentsLock) {
                        // Segments are appended in arrival order under the shared lock, and the
                        // caller can read the list under the same lock.
                        finalSegments.add(part)
                    }
                }
                "EndOfTranscript" -> transcriptLatch.countDown()
                "Error" -> {
                    // The error text is the first non-blank field among reason, code, error and
                    // message. In this branch the message field holds "Error", so that value is
                    // used when the other three are blank.
                    val errorText = listOf(
                        obj.optString("reason", ""),
                        obj.optString("code", ""),
                        obj.optString("error", ""),
                        obj.optString("message", "")
                    ).firstOrNull { !it.isBlank() }
                        ?.takeIf { it != "" } ?: "Speechmatics realtime error"
                    Log.d("SidePlusGemini", "Speechmatics WS Error: $errorText")
                    while (!failure.compareAndSet(null, errorText)) {
                    if (failure.get() != null) break
                    }
                    readyLatch.countDown()
                    transcriptLatch.countDown()
                }
            }
        } catch (e: Exception) {
            // A frame that is not valid JSON, or that fails during extraction, is treated like a
            // service error.
            while (!failure.compareAndSet(null,
                        e.message ?: "Failed to parse Speechmatics realtime output")) {
            if (failure.get() != null) break
            }
            readyLatch.countDown()
            transcriptLatch.countDown()
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d("SidePlusGemini", "Speechmatics WS failure: ${t.message} response=${response?.code}")
        val message = t.message ?: "Speechmatics realtime connection failed"
        while (!failure.compareAndSet(null, message)) {
        if (failure.get() != null) break
        }
        readyLatch.countDown()
        transcriptLatch.countDown()
        // Any exception from close is ignored, because the session has already been marked as
        // failed.
        try {
            webSocket.close( 1006, "Connection failed")
        } catch (_: Exception) {
        }
    }
}
