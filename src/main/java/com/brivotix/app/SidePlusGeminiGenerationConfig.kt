/*
 * Turns a 0–100 AudioFlow intensity into sampling settings by interpolating linearly between three
 * fixed presets: conservative at 0, balanced at 50 and aggressive at 100. The top-level constants
 * are separate fixed values that forAudioFlowIntensity never reads.
 */
package com.brivotix.app

/**
 * Gemini generation settings for AudioFlow, derived from a 0–100 intensity.
 */
object SidePlusGeminiGenerationConfig {

    /**
     * Holds one set of sampling values, used both for the presets and for the interpolated
     * results.
     */
    data class AudioFlowGenerationConfig(
        val temperature: Double,
        val topP: Double,
        val topK: Int,
        val frequencyPenalty: Double,
        val presencePenalty: Double,
    )

    const val TEMPERATURE = 0.0
    const val TOP_P = 1.0
    const val TOP_K = 40
    const val FREQUENCY_PENALTY = 0.0
    const val PRESENCE_PENALTY = 0.0

    private val conservative = AudioFlowGenerationConfig(
        temperature = 0.0,
        topP = 0.88,
        topK = 1,
        frequencyPenalty = 0.0,
        presencePenalty = 0.0,
    )

    /** Midpoint of the intensity curve (intensity 50). */
    private val balanced = AudioFlowGenerationConfig(
        temperature = 0.10,
        topP = 0.94,
        topK = 12,
        frequencyPenalty = 0.0,
        presencePenalty = 0.0,
    )

    private val aggressive = AudioFlowGenerationConfig(
        temperature = 0.30,
        topP = 0.98,
        topK = 28,
        frequencyPenalty = 0.08,
        presencePenalty = 0.04,
    )

    /**
     * t = 0 gives a and t = 1 gives b. topK is rounded to the nearest whole number, so halfway
     * from 1 to 12 gives 6.5, which rounds to 7.
     */
    private fun lerp(a: AudioFlowGenerationConfig, b: AudioFlowGenerationConfig, t: Double): AudioFlowGenerationConfig {
        fun lerpDouble(x: Double, y: Double) = x + (y - x) * t
        fun lerpInt(x: Int, y: Int) = Math.round(x + (y - x) * t).toInt()
        return AudioFlowGenerationConfig(
            temperature = lerpDouble(a.temperature, b.temperature),
            topP = lerpDouble(a.topP, b.topP),
            topK = lerpInt(a.topK, b.topK),
            frequencyPenalty = lerpDouble(a.frequencyPenalty, b.frequencyPenalty),
            presencePenalty = lerpDouble(a.presencePenalty, b.presencePenalty),
        )
    }

    /**
     * Maps a 0–100 intensity (clamped) onto the curve:
     * 0 = conservative, 50 = balanced, 100 = aggressive, interpolated linearly in between.
     */
    fun forAudioFlowIntensity(intensity: Int): AudioFlowGenerationConfig {
        // Worked example: 75 gives t = 0.5 between balanced and aggressive, so temperature 0.20,
        // topP 0.96, topK 20, frequencyPenalty 0.04 and presencePenalty 0.02. An input of 150 is
        // clamped to 100 and returns the aggressive values exactly.
        val clampedIntensity = intensity.coerceIn(0, 100)
        return if (clampedIntensity <= 50) {
            val t = clampedIntensity / 50.0
            lerp(conservative, balanced, t)
        } else {
            val t = (clampedIntensity - 50) / 50.0
            lerp(balanced, aggressive, t)
        }
    }
}
