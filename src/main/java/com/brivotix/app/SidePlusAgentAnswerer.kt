/*
 * Answers a free-form question: a local math evaluator is tried first, and only when it yields
 * nothing is a prompt sent to the on-device model with a limit of 256. Model output is cleaned and
 * shortened before it is returned in the executor's result type.
 */
package com.brivotix.app

import android.content.Context

object SidePlusAgentAnswerer {
    fun answer(context: Context, modelPath: String, question: String): SidePlusActionExecutor.ActionResult {
        val trimmed = question.trim()
        if (trimmed.isBlank()) return SidePlusActionExecutor.ActionResult(false, "No question heard")

        SidePlusAgentMath.tryEvaluate(trimmed)?.let { value ->
            return SidePlusActionExecutor.ActionResult(true, SidePlusAgentMath.formatResult(value.toDouble()))
        }

        val prompt = SidePlusAgentPrompts.buildAskPrompt(trimmed)
        val rawOutput = SidePlusLlmManager.generate(context, modelPath, prompt, 256)
            ?: return SidePlusActionExecutor.ActionResult(false, "Could not answer. ${SidePlusLlmManager.lastError ?: "Model busy"}")

        val answer = stripAnswer(rawOutput)
        if (answer.isBlank()) return SidePlusActionExecutor.ActionResult(false, "No answer")
        return SidePlusActionExecutor.ActionResult(true, answer)
    }

    /**
     * Drops a leading "Answer:" or "Result -" in any case, then caps length: text longer than 320
     * keeps its first 317 characters plus "...".
     */
    private fun stripAnswer(raw: String): String {
        var text = SidePlusGemmaPrompts.stripModelOutput(raw)
        text = text.replaceFirst(Regex("""^(answer|result)\s*[:,-]\s*""", RegexOption.IGNORE_CASE), "")
        if (text.length > 320) text = text.take(317).trimEnd() + "..."
        return text.trim()
    }
}
