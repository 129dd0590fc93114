/*
 * Turns the callbacks of one SpeechRecognizer session into a single onResult call. The caller
 * shares finished and bestPartial as Ref holders, so this listener and the caller's timeout
 * handling see the same state. Partial results keep the latest non-blank hypothesis. Both the
 * final and the error paths cancel the two timeout runnables, destroy the recognizer and abandon
 * mic audio focus before they report.
 */
package com.brivotix.app.overlay

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import com.brivotix.app.SidebarOverlayService
import kotlin.jvm.internal.Ref

/**
 * Listener for a single-shot transcription. Reports the longest result once, or the best partial on error.
 */
internal class TranscribeOnceRecognitionListener(private val onRmsChanged: ((Float) -> Unit)?,
private val finished: Ref.BooleanRef,
private val service: SidebarOverlayService,
private val timeout: Runnable,
private val hardTimeout: Runnable,
private val recognizer: SpeechRecognizer,
private val onResult: (String?) -> Unit,
private val bestPartial: Ref.ObjectRef<String?>) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {
        try {
            // RMS updates are passed on only when a callback exists, and any exception it throws
            // is swallowed.
            onRmsChanged?.invoke(rmsdB)
        } catch (_: Exception) {
            // best-effort
        }
    }

    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onError(error: Int) {
        // The shared finished flag makes the first of onError and onResults report and clean up.
        // Later calls return, so onResult runs at most once.
        if (finished.element) return
        finished.element = true
        service.mainHandler.removeCallbacks(timeout)
        service.mainHandler.removeCallbacks(hardTimeout)
        try {
            recognizer.destroy()
        } catch (_: Exception) {
        }
        service.abandonMicAudioFocus()
        val fallback = bestPartial.element?.let {
            // On error the result is the trimmed best partial, or null when there is none or when
            // it trims to empty.
            it.trim()
        }?.takeIf { it != "" }
        onResult(fallback)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        // Only the first hypothesis of each partial bundle is kept, replacing any earlier one.
        partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.takeIf { !it.isBlank() }
            ?.let {
                bestPartial.element = it
            }
    }

    override fun onResults(results: Bundle?) {
        if (finished.element) return
        finished.element = true
        service.mainHandler.removeCallbacks(timeout)
        service.mainHandler.removeCallbacks(hardTimeout)
        val listCandidates = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.filter { it != null && !it.isBlank() } ?: emptyList()
        // The best partial competes with the final hypotheses. For example, with the finals ["hi
        // there"] and the partial "hi there friend", the longer partial is chosen.
        val candidates = ArrayList<String>(4).apply {
            addAll(listCandidates)
            bestPartial.element?.takeIf { !it.isBlank() }?.let { add(it) }
        }
        // Candidates are compared by trimmed length. When there are no candidates, best is null
        // and onResult receives null.
        val best = candidates.maxByOrNull { it.trim().length }?.trim()
        try {
            recognizer.destroy()
        } catch (_: Exception) {
        }
        service.abandonMicAudioFocus()
        onResult(best?.takeIf { it != "" })
    }
}
