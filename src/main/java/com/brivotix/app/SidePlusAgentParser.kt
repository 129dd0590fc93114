/*
 * Turns a spoken transcript into a SidePlusAgentAction. parse normalizes the text and tries an
 * ordered chain of regex rules. Only if none matches and a model path is given does it ask a
 * language model, then pass the answer through recovery, WhatsApp-to-call correction, keyword
 * enforcement and an ask fallback, each re-checking the transcript. parseCommsIntent,
 * buildCommsAction and parseCommsName serve a two-step call or WhatsApp flow: the first returns
 * Ready or NeedName with a mode, and buildCommsAction later joins that mode with the name spoken
 * next. The object keeps no mutable state, only precompiled regexes.
 */
package com.brivotix.app

import android.content.Context

object SidePlusAgentParser {
    /**
     * Result of parseCommsIntent. Ready only ever holds a Dial or WhatsApp with a non-blank
     * contact, and NeedName holds "dial" or "whatsapp", the two modes buildCommsAction accepts.
     */
    sealed class CommsIntentResult {
        data class Ready(val action: SidePlusAgentAction) : CommsIntentResult()
        data class NeedName(val mode: String) : CommsIntentResult()
        data object Unrecognized : CommsIntentResult()
    }

    /**
     * Used with matches(), so the whole normalized text must be one of these words; "stop timer"
     * is not a cancel and reaches timerStopRe instead.
     */
    private val cancelRe = Regex("(?i)^(cancel|never mind|nevermind|stop listening|stop)$")
    private val openAppRe = Regex("(?i)^(open|launch|start)\\s+(.+)$")
    /**
     * The anchors apply per alternative: ^ binds to the first branch and $ to the second, so
     * "flashlight on" is found at the end of any text. The same shape holds for the max/min
     * brightness and caffeine rules.
     */
    private val torchOnRe = Regex("(?i)^(turn on|enable)\\s+(the\\s+)?flashlight|flashlight on$")
    private val torchOffRe = Regex("(?i)^(turn off|disable)\\s+(the\\s+)?flashlight|flashlight off$")
    private val torchToggleRe = Regex("(?i)^toggle\\s+(the\\s+)?flashlight$")
    /**
     * Unanchored and up to three digits, so a number anywhere after "brightness" or "screen" is
     * taken; "screen 150" yields 150, which parseWithRegex clamps to 100.
     */
    private val brightnessPercentRe = Regex("(?i)(?:brightness|screen)\\s*(?:to\\s+)?(\\d{1,3})\\s*(?:%|percent)?")
    private val brightnessMaxRe = Regex("(?i)^(max|maximum)\\s+brightness|brightness\\s+max$")
    private val brightnessMinRe = Regex("(?i)^(min|minimum)\\s+brightness|brightness\\s+min$")
    private val volumePercentRe = Regex("(?i)(?:volume|sound)\\s*(?:to\\s+)?(\\d{1,3})\\s*(?:%|percent)?")
    private val volumeMuteRe = Regex("(?i)^(mute|silence)$")
    private val volumeUnmuteRe = Regex("(?i)^(unmute|sound on)$")
    private val volumeUpRe = Regex("(?i)^volume up$")
    private val volumeDownRe = Regex("(?i)^volume down$")
    /**
     * Fully anchored polite forms such as "can you take a screenshot please"; screenshotIntentRe
     * below finds the phrase anywhere in longer text.
     */
    private val screenshotRe = Regex("(?i)^(?:please\\s+|can you\\s+)?(?:take(?:\\s+a)?\\s+|capture\\s+(?:a\\s+)?)?screen\\s*shots?(?:\\s+please)?$")
    private val screenshotIntentRe = Regex("(?i)\\b(?:take(?:\\s+a)?\\s+|capture\\s+(?:a\\s+)?)?screen\\s*shots?\\b")
    /**
     * Unanchored; group 1 is the count and group 2 the unit, e.g. "start a 5 minute timer" gives
     * "5" and "minute".
     */
    private val timerStartRe = Regex("(?i)(?:start\\s+)?(?:a\\s+)?(\\d+)\\s*(minute|minutes|min|second|seconds|sec)\\s+timer")
    private val timerStopRe = Regex("(?i)^(stop|cancel)\\s+timer$")
    private val timerPauseRe = Regex("(?i)^pause\\s+timer$")
    private val timerResumeRe = Regex("(?i)^resume\\s+timer$")
    private val caffeineOnRe = Regex("(?i)^(turn on|enable)\\s+caffeine|caffeine on|keep screen on$")
    private val caffeineOffRe = Regex("(?i)^(turn off|disable)\\s+caffeine|caffeine off$")
    /**
     * Group 2 is the target after the verb and an optional "number", "phone" or "mobile", e.g.
     * "call the number 555 1234" gives "555 1234".
     */
    private val dialRe = Regex(
        "(?i)^(call|calling|dial|dialing|ring|phone)(?:\\s+(?:the\\s+)?(?:number|phone|mobile))?\\s+(.+)$"
    )
    /**
     * Covers wordings dialRe misses, e.g. "make a phone call to bob" gives group 1 "bob".
     */
    private val dialAltRe = Regex(
        "(?i)^(?:make\\s+a\\s+)?(?:phone\\s+)?call(?:\\s+to)?\\s+(.+)$"
    )
    /**
     * A bare number: a plus or digit, then at least five more digits, spaces, dashes, dots or
     * parentheses, so "555-1234" qualifies; "500 - 200" would too, which spacedMinusRe then rules
     * out.
     */
    private val dialNumberOnlyRe = Regex(
        "(?i)^(?:phone\\s+)?(?:number\\s+)?([+\\d][\\d\\s\\-().]{5,})$"
    )
    /** A minus with spaces on both sides between digits, as "500 - 200", is a subtraction. */
    private val spacedMinusRe = Regex("\\d\\s+-\\s+\\d")
    /**
     * Group 1 is the contact after the app word and an optional "message", e.g. "whatsapp message
     * alice" gives "alice".
     */
    private val whatsappPrefixRe = Regex(
        "(?i)^(?:whatsapp|watsapp|whats\\s+app|wa)\\s+(?:message\\s+)?(.+)$"
    )
    /**
     * The lazy group stops before the closing "on whatsapp", so "text alice on whatsapp" gives
     * "alice".
     */
    private val whatsappMessageRe = Regex(
        "(?i)^(message|text)\\s+(.+?)\\s+on\\s+whatsapp$"
    )
    private val callIntentWordRe = Regex("(?i)\\b(call|calling|dial|dialing|ring|phone\\s+call)\\b")
    /**
     * Any WhatsApp wording anywhere in the text; the checks below use it to decide whether a
     * WhatsApp action was really asked for.
     */
    private val whatsappIntentWordRe = Regex("(?i)\\b(whatsapp|watsapp|whats\\s+app|wa\\b|on whatsapp|via whatsapp)\\b")
    private val messageWithoutWhatsAppRe = Regex(
        "(?i)^(message|text)\\s+(.+)$"
    )
    /**
     * A leading "text" without WhatsApp wording is treated as a call, so "text bob" becomes
     * Dial("bob").
     */
    private val textMisheardCallRe = Regex("(?i)^text\\s+(.+)$")
    private val askExplicitRe = Regex("(?i)^(ask|question)\\s+(.+)$")
    /**
     * Lead phrases marking a question or calculation; group 2 is everything after them.
     */
    private val askLeadRe = Regex(
        "(?i)^(what is|what's|whats|how much is|how many are|how many|calculate|compute|solve)\\s+(.+)$"
    )
    private val questionMarkRe = Regex("\\?\\s*$")

    fun collectLaunchableAppLabels(context: Context): List<String> =
        SidePlusAppResolver.collectLaunchableAppLabels(context)

    /**
     * The appLabels default is evaluated on every call that omits it, so the app scan runs even
     * when a regex hits or no model is used. Outcomes: a regex action, Unknown with a reason code
     * when no model path is set, Unknown("llm_failed") when generate returns null, or the model's
     * action after the correction chain.
     */
    fun parse(
        context: Context,
        transcript: String,
        modelPath: String = "",
        appLabels: List<String> = collectLaunchableAppLabels(context),
        sessionId: String = "",
    ): SidePlusAgentAction {
        // "?" stands in for a missing session id only in log lines.
        val sessionLabel = sessionId.ifBlank { "?" }
        val raw = transcript.trim()
        val text = SidePlusAgentSttNormalize.normalize(raw)
        SidePlusAgentSttNormalize.logNormalize(context, raw, text)
        SidePlusAgentDebugLog.d(context, "parser:session=$sessionLabel in=\"$raw\"")
        // Checked on the trimmed raw text after the normalize step has already been logged, so
        // even empty input leaves a normalize log entry.
        if (raw.isBlank()) {
            SidePlusAgentDebugLog.w(context, "parser:session=$sessionLabel empty transcript")
            return SidePlusAgentAction.Unknown("empty_transcript")
        }
        // A regex hit ends the parse and the model is never called; normalizeLaunchAppAction trims
        // punctuation from app names on both paths.
        parseWithRegex(context, text, sessionLabel)?.let { action ->
            val fixed = normalizeLaunchAppAction(action)
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel regex -> ${SidePlusAgentDebugLog.describeAction(fixed)}",
            )
            return fixed
        }
        SidePlusAgentDebugLog.d(context, "parser:session=$sessionLabel regex miss")
        val path = modelPath.trim()
        if (path.isBlank()) {
            val action = unknownWithoutLlm(text)
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel no gemma -> ${SidePlusAgentDebugLog.describeAction(action)}",
            )
            return action
        }
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionLabel llm begin pathLen=${path.length}",
        )
        val prompt = SidePlusAgentPrompts.buildAgentParsePrompt(text, appLabels)
        val llmRaw = SidePlusLlmManager.generate(context, path, prompt)
        if (llmRaw == null) {
            SidePlusAgentDebugLog.e(context, "parser:session=$sessionLabel llm failed")
            return SidePlusAgentAction.Unknown("llm_failed")
        }
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionLabel llm raw=\"${llmRaw.trim()}\"",
        )
        // recoverLlmAction only acts when fromJson yields Unknown, and then looks at both the raw
        // model text and the transcript.
        val json = SidePlusGemmaPrompts.stripModelOutput(llmRaw)
        val parsed = SidePlusAgentAction.fromJson(json)
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionLabel llm json -> ${SidePlusAgentDebugLog.describeAction(parsed)}",
        )
        // Order matters: recovery first, then correctCommActionFromTranscript turns an unasked-for
        // WhatsApp into Dial, enforceWhatsAppPrefix turns any WhatsApp still lacking a keyword
        // into Unknown, and fallbackToAskIfQuestion can finally turn an Unknown into Ask or
        // Screenshot.
        val recovered = recoverLlmAction(text, llmRaw, parsed)
        val afterLlm = correctCommActionFromTranscript(
            context,
            text,
            normalizeLaunchAppAction(recovered),
            sessionLabel,
        )
        val afterWhatsApp = enforceWhatsAppPrefix(context, text, afterLlm, sessionLabel)
        val afterFallback = fallbackToAskIfQuestion(text, afterWhatsApp)
        // fallbackToAskIfQuestion returns its input as is when it changes nothing, so this logs
        // only real replacements.
        if (afterFallback != afterWhatsApp) {
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel ask fallback -> ${SidePlusAgentDebugLog.describeAction(afterFallback)}",
            )
        }
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionLabel out -> ${SidePlusAgentDebugLog.describeAction(afterFallback)}",
        )
        return afterFallback
    }

    /**
     * Second step of the comms flow. The name is cleaned by parseCommsName, falling back to the
     * trimmed raw name if that leaves nothing; blank names and modes other than "dial" or
     * "whatsapp" give null. Example: mode "dial", name "call bob" gives Dial("bob").
     */
    fun buildCommsAction(
        mode: String,
        name: String,
    ): SidePlusAgentAction? {
        val value = parseCommsName(name).ifBlank { name.trim() }
        if (value.isBlank()) return null
        return when (mode) {
            "dial" -> SidePlusAgentAction.Dial(value)
            "whatsapp" -> SidePlusAgentAction.WhatsApp(value)
            else -> null
        }
    }

    /**
     * Checks run in order: the WhatsApp-mishear test on raw text, full regex comms with a contact,
     * then call-only and WhatsApp-only intent tests on normalized text. Anything else is
     * Unrecognized.
     */
    fun parseCommsIntent(
        context: Context,
        rawTranscript: String,
        sessionId: String = "",
    ): CommsIntentResult {
        val sessionLabel = sessionId.ifBlank { "?" }
        val raw = rawTranscript.trim()
        if (raw.isBlank()) return CommsIntentResult.Unrecognized
        val text = SidePlusAgentSttNormalize.normalize(raw)
        SidePlusAgentSttNormalize.logNormalize(context, raw, text)
        if (SidePlusAgentSttNormalize.looksLikeWhatsappMishearOnly(raw)) {
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel comms intent=whatsapp (watch-it mishear) -> need name",
            )
            return CommsIntentResult.NeedName("whatsapp")
        }
        // Only a non-blank contact gives Ready; any other regex result falls through to the
        // intent-only checks below.
        parseCommsWithRegex(context, text, sessionLabel)?.let { action ->
            when (action) {
                is SidePlusAgentAction.Dial -> {
                    if (action.contact.isNotBlank()) return CommsIntentResult.Ready(action)
                }
                is SidePlusAgentAction.WhatsApp -> {
                    if (action.contact.isNotBlank()) return CommsIntentResult.Ready(action)
                }
                else -> Unit
            }
        }
        if (SidePlusAgentSttNormalize.isCallIntentOnly(text)) {
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel comms intent=call -> need name",
            )
            return CommsIntentResult.NeedName("dial")
        }
        if (SidePlusAgentSttNormalize.isWhatsAppIntentOnly(text)) {
            SidePlusAgentDebugLog.d(
                context,
                "parser:session=$sessionLabel comms intent=whatsapp -> need name",
            )
            return CommsIntentResult.NeedName("whatsapp")
        }
        return CommsIntentResult.Unrecognized
    }

    /**
     * Strips one leading verb or app word, keeps the whole normalized text if that leaves nothing,
     * then applies normalizeCommTarget. Example: "whatsapp alice please" becomes "alice please",
     * and the filler removal leaves "alice".
     */
    fun parseCommsName(raw: String): String {
        val text = SidePlusAgentSttNormalize.normalize(raw)
        return text
            .replace(
                Regex("(?i)^(call|calling|dial|dialing|ring|phone|whatsapp|wa|watsapp|whats\\s+app)\\s+"),
                "",
            )
            .trim()
            .ifBlank { text }
            .let(::normalizeCommTarget)
    }

    /**
     * First match wins, in this order: cancel, comms, torch, brightness, volume, screenshot,
     * timer, caffeine, ask, open app. A null result sends parse on to the model or to
     * unknownWithoutLlm.
     */
    private fun parseWithRegex(context: Context, text: String, sessionId: String): SidePlusAgentAction? {
        if (cancelRe.matches(text)) return SidePlusAgentAction.Cancel

        // Comms come right after cancel, so "phone 555 1234" or a bare number becomes Dial before
        // the brightness or volume rules see digits.
        parseCommsWithRegex(context, text, sessionId)?.let { return it }

        if (torchOnRe.find(text) != null) return SidePlusAgentAction.Torch("on")
        if (torchOffRe.find(text) != null) return SidePlusAgentAction.Torch("off")
        if (torchToggleRe.find(text) != null) return SidePlusAgentAction.Torch("toggle")

        if (brightnessMaxRe.find(text) != null) return SidePlusAgentAction.Brightness(100)
        if (brightnessMinRe.find(text) != null) return SidePlusAgentAction.Brightness(0)
        // Example: "brightness to 80%" gives 80; "screen 150" is clamped to 100.
        brightnessPercentRe.find(text)?.let { m ->
            val value = m.groupValues[1].toIntOrNull() ?: return null
            return SidePlusAgentAction.Brightness(value.coerceIn(0, 100))
        }

        if (volumeMuteRe.find(text) != null) return SidePlusAgentAction.Volume("mute")
        if (volumeUnmuteRe.find(text) != null) return SidePlusAgentAction.Volume("unmute")
        if (volumeUpRe.find(text) != null) return SidePlusAgentAction.Volume("up")
        if (volumeDownRe.find(text) != null) return SidePlusAgentAction.Volume("down")
        volumePercentRe.find(text)?.let { m ->
            val value = m.groupValues[1].toIntOrNull() ?: return null
            return SidePlusAgentAction.Volume(percent = value.coerceIn(0, 100))
        }

        // The exact phrasing first, then the looser phrase-anywhere check.
        if (screenshotRe.find(text) != null) return SidePlusAgentAction.Screenshot
        if (looksLikeScreenshotCommand(text)) return SidePlusAgentAction.Screenshot

        if (timerStopRe.find(text) != null) return SidePlusAgentAction.Timer("stop")
        if (timerPauseRe.find(text) != null) return SidePlusAgentAction.Timer("pause")
        if (timerResumeRe.find(text) != null) return SidePlusAgentAction.Timer("resume")
        // Example: "start a 90 second timer" has a unit starting with "sec", giving seconds = 90;
        // "5 min timer" gives minutes = 5.
        timerStartRe.find(text)?.let { m ->
            val n = m.groupValues[1].toIntOrNull() ?: return null
            val unit = m.groupValues[2]
            return if (unit.lowercase().startsWith("sec")) {
                SidePlusAgentAction.Timer("start", seconds = n)
            } else {
                SidePlusAgentAction.Timer("start", minutes = n)
            }
        }

        if (caffeineOnRe.find(text) != null) return SidePlusAgentAction.Caffeine("on")
        if (caffeineOffRe.find(text) != null) return SidePlusAgentAction.Caffeine("off")

        // Ask runs after the device rules but before openAppRe, and a trailing question mark is
        // enough for Ask, so "open camera?" becomes Ask("open camera") rather than LaunchApp.
        parseAskWithRegex(text)?.let { return it }

        openAppRe.find(text)?.let { m ->
            val app = normalizeAppName(m.groupValues[2])
            if (app.isNotBlank()) return SidePlusAgentAction.LaunchApp(app)
        }
        return null
    }

    /**
     * WhatsApp wordings are tried first, then a bare number, dialRe, dialAltRe and finally "text"
     * heard as a call. Every rule drops blank targets and falls through to the next.
     */
    private fun parseCommsWithRegex(
        context: Context,
        text: String,
        sessionId: String,
    ): SidePlusAgentAction? {
        parseWhatsAppWithRegex(context, text, sessionId)?.let { return it }

        // Example: "500 - 200" has a spaced minus, so it is skipped here and can reach the math
        // check in parseAskWithRegex, while "555-1234" dials.
        dialNumberOnlyRe.find(text)?.takeIf { !spacedMinusRe.containsMatchIn(text) }?.let { m ->
            val raw = m.groupValues[1].trim()
            if (raw.isNotBlank()) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId comms regex dial_number_only raw=\"$raw\"",
                )
                return SidePlusAgentAction.Dial(normalizeCommTarget(raw))
            }
        }
        dialRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[2])
            if (target.isNotBlank()) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId comms regex dial raw=\"$target\"",
                )
                return SidePlusAgentAction.Dial(target)
            }
        }
        dialAltRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[1])
            if (target.isNotBlank()) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId comms regex dial_alt raw=\"$target\"",
                )
                return SidePlusAgentAction.Dial(target)
            }
        }

        // The keyword guard keeps wordings like "text bob via whatsapp", which whatsappMessageRe
        // does not match, from becoming a call; such text returns null here.
        textMisheardCallRe.find(text)?.let { m ->
            if (!hasWhatsAppKeyword(text)) {
                val target = normalizeCommTarget(m.groupValues[1])
                if (target.isNotBlank()) {
                    SidePlusAgentDebugLog.d(
                        context,
                        "parser:session=$sessionId comms regex text_as_call raw=\"$target\"",
                    )
                    return SidePlusAgentAction.Dial(target)
                }
            }
        }

        return null
    }

    private fun parseWhatsAppWithRegex(
        context: Context,
        text: String,
        sessionId: String,
    ): SidePlusAgentAction? {
        whatsappPrefixRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[1])
            if (target.isNotBlank()) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId comms regex whatsapp_prefix raw=\"$target\"",
                )
                return SidePlusAgentAction.WhatsApp(target)
            }
        }
        whatsappMessageRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[2])
            if (target.isNotBlank()) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId comms regex whatsapp_message raw=\"$target\"",
                )
                return SidePlusAgentAction.WhatsApp(target)
            }
        }
        return null
    }

    /**
     * Only an Unknown is reworked. The transcript's screenshot check comes first, then loose
     * inference on the raw model text, then on the transcript; if none applies the original
     * Unknown is kept.
     */
    private fun recoverLlmAction(
        transcript: String,
        llmRaw: String,
        parsed: SidePlusAgentAction,
    ): SidePlusAgentAction {
        if (parsed !is SidePlusAgentAction.Unknown) return parsed
        if (looksLikeScreenshotCommand(transcript)) return SidePlusAgentAction.Screenshot
        inferActionFromLooseLlm(llmRaw)?.let { return it }
        inferActionFromLooseLlm(transcript)?.let { return it }
        return parsed
    }

    /**
     * True when a screenshot phrase is present and the text does not start with "ask" or
     * "question". A trailing "?" blocks it unless "take" or "capture" appears: "screenshot?" gives
     * false, "can you take a screenshot?" gives true.
     */
    private fun looksLikeScreenshotCommand(text: String): Boolean {
        text.trim().let { raw ->
            if (screenshotIntentRe.containsMatchIn(raw) && !askExplicitRe.containsMatchIn(raw)) {
                if (questionMarkRe.containsMatchIn(raw) && !Regex("(?i)\\b(?:take|capture)\\b").containsMatchIn(raw)) {
                    return false
                }
                return true
            }
            return false
        }
    }

    private fun hasWhatsAppKeyword(text: String): Boolean =
        whatsappIntentWordRe.containsMatchIn(text)

    /**
     * Runs after correctCommActionFromTranscript. A WhatsApp without a WhatsApp keyword in the
     * transcript becomes Dial when call wording and a target exist, otherwise
     * Unknown("whatsapp_prefix_required"), which the ask fallback may still turn into Ask.
     */
    private fun enforceWhatsAppPrefix(
        context: Context,
        text: String,
        action: SidePlusAgentAction,
        sessionId: String,
    ): SidePlusAgentAction {
        if (action !is SidePlusAgentAction.WhatsApp) return action
        if (hasWhatsAppKeyword(text)) return action
        // Users must say "whatsapp alice" or "message alice on whatsapp".
        if (callIntentWordRe.containsMatchIn(text) || textMisheardCallRe.containsMatchIn(text)) {
            val target = extractCallTarget(text)?.takeIf { it.isNotBlank() }
                ?: action.contact.trim().takeIf { it.isNotBlank() }
            if (target != null) {
                SidePlusAgentDebugLog.d(
                    context,
                    "parser:session=$sessionId block llm whatsapp without keyword -> Dial(\"$target\")",
                )
                return SidePlusAgentAction.Dial(target)
            }
        }
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionId block llm whatsapp without keyword -> Unknown",
        )
        return SidePlusAgentAction.Unknown("whatsapp_prefix_required")
    }

    /**
     * Turns the model's WhatsApp into Dial when the transcript has call wording or a leading
     * "text" but no WhatsApp word. The transcript's target is preferred over the model's contact;
     * without either the action is returned unchanged.
     */
    private fun correctCommActionFromTranscript(
        context: Context,
        text: String,
        action: SidePlusAgentAction,
        sessionId: String,
    ): SidePlusAgentAction {
        if (action !is SidePlusAgentAction.WhatsApp) return action
        if (hasWhatsAppKeyword(text)) return action
        if (!callIntentWordRe.containsMatchIn(text) && !textMisheardCallRe.containsMatchIn(text)) {
            return action
        }
        val target = extractCallTarget(text)?.takeIf { it.isNotBlank() }
            ?: action.contact.trim().takeIf { it.isNotBlank() }
            ?: return action
        SidePlusAgentDebugLog.d(
            context,
            "parser:session=$sessionId correct llm whatsapp->dial target=\"$target\"",
        )
        return SidePlusAgentAction.Dial(target)
    }

    /**
     * Reason codes when no model is available. "message alice" gives whatsapp_prefix_required; a
     * lone "call", which no dial rule matches for lack of a target, gives comms_prefix_hint.
     */
    private fun unknownWithoutLlm(text: String): SidePlusAgentAction =
        when {
            messageWithoutWhatsAppRe.containsMatchIn(text) && !hasWhatsAppKeyword(text) ->
                SidePlusAgentAction.Unknown("whatsapp_prefix_required")
            callIntentWordRe.containsMatchIn(text) || hasWhatsAppKeyword(text) ->
                SidePlusAgentAction.Unknown("comms_prefix_hint")
            else -> SidePlusAgentAction.Unknown("needs_gemma")
        }

    /**
     * Same target rules and order as parseCommsWithRegex, without the bare-number rule or logging.
     */
    private fun extractCallTarget(text: String): String? {
        dialRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[2])
            if (target.isNotBlank()) return target
        }
        dialAltRe.find(text)?.let { m ->
            val target = normalizeCommTarget(m.groupValues[1])
            if (target.isNotBlank()) return target
        }
        textMisheardCallRe.find(text)?.let { m ->
            if (!hasWhatsAppKeyword(text)) {
                val target = normalizeCommTarget(m.groupValues[1])
                if (target.isNotBlank()) return target
            }
        }
        return null
    }

    /**
     * Strips edge punctuation, replaces filler words with spaces and collapses whitespace, e.g.
     * "the number 555 1234." becomes "555 1234". A non-null extractDialable result then replaces
     * the cleaned text.
     */
    private fun normalizeCommTarget(raw: String): String {
        val trimmed = raw.trim().trim('.', ',', '!', '?', ';', ':')
        val cleaned = trimmed
            .replace(
                Regex("(?i)\\b(the|number|phone|mobile|please|now|on whatsapp|via whatsapp|using whatsapp)\\b"),
                " ",
            )
            .replace(Regex("\\s+"), " ")
            .trim()
        SidePlusPhoneDigits.extractDialable(cleaned)?.let { return it }
        return cleaned
    }

    /**
     * Explicit "ask" keeps its question as spoken, trailing "?" included; a lead phrase needs a
     * rest that is not a device command; a math-like text or a trailing "?" also gives Ask. The
     * last three pass through extractQuestion.
     */
    private fun parseAskWithRegex(text: String): SidePlusAgentAction? {
        askExplicitRe.find(text)?.let { m ->
            val question = m.groupValues[2].trim()
            if (question.isNotBlank()) return SidePlusAgentAction.Ask(question)
        }
        askLeadRe.find(text)?.let { m ->
            val rest = m.groupValues[2].trim()
            if (rest.isNotBlank() && !looksLikeDeviceCommand(rest)) {
                return SidePlusAgentAction.Ask(extractQuestion(text))
            }
        }
        if (SidePlusAgentMath.looksLikeMath(text)) {
            return SidePlusAgentAction.Ask(extractQuestion(text))
        }
        if (questionMarkRe.containsMatchIn(text)) {
            return SidePlusAgentAction.Ask(extractQuestion(text))
        }
        return null
    }

    /**
     * Same tests as parseAskWithRegex, but the device check here looks at the whole text instead
     * of the part after the lead phrase.
     */
    private fun isLikelyQuestion(text: String): Boolean =
        questionMarkRe.containsMatchIn(text) ||
            askExplicitRe.containsMatchIn(text) ||
            (askLeadRe.containsMatchIn(text) && !looksLikeDeviceCommand(text)) ||
            SidePlusAgentMath.looksLikeMath(text)

    /**
     * Covers timer start, open app, call and WhatsApp wording, torch on or off, and screenshots;
     * it keeps "what is" phrasings of these out of Ask.
     */
    private fun looksLikeDeviceCommand(text: String): Boolean =
        timerStartRe.containsMatchIn(text) ||
            openAppRe.containsMatchIn(text) ||
            callIntentWordRe.containsMatchIn(text) ||
            whatsappIntentWordRe.containsMatchIn(text) ||
            torchOnRe.containsMatchIn(text) ||
            torchOffRe.containsMatchIn(text) ||
            screenshotRe.containsMatchIn(text) ||
            looksLikeScreenshotCommand(text)

    /**
     * The two anchored replaces run in sequence, so "ask what is pi?" loses "?", then "ask ", then
     * "what is ", leaving "pi".
     */
    private fun extractQuestion(text: String): String =
        text.trim()
            .trim('?', '.', '!')
            .replace(Regex("(?i)^(ask|question)\\s+"), "")
            .replace(Regex("(?i)^(what is|what's|whats|how much is|how many are|how many|calculate|compute|solve)\\s+"), "")
            .trim()

    /**
     * Applied only to Unknown: the screenshot check comes first, then a question yields Ask unless
     * extraction leaves nothing.
     */
    private fun fallbackToAskIfQuestion(text: String, action: SidePlusAgentAction): SidePlusAgentAction {
        if (action !is SidePlusAgentAction.Unknown) return action
        if (looksLikeScreenshotCommand(text)) return SidePlusAgentAction.Screenshot
        if (isLikelyQuestion(text)) {
            val question = extractQuestion(text)
            if (question.isNotBlank()) return SidePlusAgentAction.Ask(question)
        }
        return action
    }

    /**
     * Plain substring checks on lowercased text, so any mention of "screenshot" in the model's
     * reply gives Screenshot.
     */
    private fun inferActionFromLooseLlm(raw: String): SidePlusAgentAction? {
        val text = raw.trim().lowercase()
        if (text.isBlank()) return null
        if (text.contains("screenshot") || text.contains("screen shot")) {
            return SidePlusAgentAction.Screenshot
        }
        if (Regex("""(?i)["']action["']\s*[:=]\s*["']?screenshot""").containsMatchIn(raw)) {
            return SidePlusAgentAction.Screenshot
        }
        // Cancel needs the exact word or the compact pair with no spaces; "\"action\": \"cancel\""
        // with a space does not match.
        if (text == "cancel" || text.contains("\"action\":\"cancel\"")) {
            return SidePlusAgentAction.Cancel
        }
        return null
    }

    private fun normalizeAppName(raw: String): String =
        raw.trim().trim('.', ',', '!', '?', ';', ':')

    /**
     * Only LaunchApp is rebuilt, with edge punctuation removed from its app name; every other
     * action passes through unchanged.
     */
    private fun normalizeLaunchAppAction(action: SidePlusAgentAction): SidePlusAgentAction {
        if (action is SidePlusAgentAction.LaunchApp) {
            return SidePlusAgentAction.LaunchApp(normalizeAppName(action.app))
        }
        return action
    }

}
