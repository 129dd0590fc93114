/*
 * Builds the text prompts for a Gemma model. One prompt asks the model to map a voice transcript
 * to exactly one JSON action; the other asks it for a brief answer to a question. Each
 * build...Instruction method returns the plain body, and the matching build...Prompt passes that
 * body to SidePlusGemmaPrompts.wrap. The parse prompt lists thirteen action names, which line up
 * with the thirteen SidePlusAgentAction cases that describeAction covers. It ends with the
 * installed app labels and the trimmed transcript in quotes.
 */
package com.brivotix.app

/** Gemma prompts for Side Agent intent parsing and ask Q&A. */
object SidePlusAgentPrompts {
  fun buildAgentParseInstruction(transcript: String, appLabels: List<String>): String {
    // Only the first 20 labels are listed; if they join to a blank string, as with an empty list,
    // the prompt says "none".
    val appsBlock = appLabels.take(20).joinToString(", ").ifBlank { "none" }
    return buildString {
      append(
        "You map voice commands to exactly one JSON action for Side+ Agent.\n" +
          "Return only one JSON object and nothing else.\n\n",
      )
      append("Allowed actions:\n")
      append("- launch_app: {\"action\":\"launch_app\",\"app\":\"WhatsApp\"}\n")
      append("- torch: {\"action\":\"torch\",\"state\":\"on|off|toggle\"}\n")
      append("- brightness: {\"action\":\"brightness\",\"percent\":40}\n")
      append("- timer: {\"action\":\"timer\",\"op\":\"start|stop|pause|resume\",\"minutes\":5,\"seconds\":30}\n")
      append("- caffeine: {\"action\":\"caffeine\",\"state\":\"on|off|toggle\"}\n")
      // dial takes either a contact name or a literal number with its country code, shown as two
      // alternative JSON shapes.
      append(
        "- dial: {\"action\":\"dial\",\"contact\":\"Mom\"} or {\"action\":\"dial\",\"number\":\"+919876543210\"} — prefix with call/dial/ring; include + for country code\n",
      )
      // WhatsApp is allowed only on an explicit keyword. SidePlusAgentSttNormalize supports this
      // by rewriting mishears to "whatsapp" and turning a leading "text" into "call".
      append(
        "- whatsapp: {\"action\":\"whatsapp\",\"contact\":\"Sarah\"} — ONLY when transcript starts with WhatsApp, WA, or \"message X on WhatsApp\". Never from bare \"text\" or \"message\".\n",
      )
      append(
        "- volume: {\"action\":\"volume\",\"op\":\"mute|unmute|up|down\"} or {\"action\":\"volume\",\"percent\":30}\n",
      )
      append("- media: {\"action\":\"media\",\"op\":\"toggle|next|previous\"}\n")
      append(
        "- ask: {\"action\":\"ask\",\"question\":\"what is the capital of France\"} — simple facts or math\n",
      )
      append("- screenshot: {\"action\":\"screenshot\"}\n")
      append("- cancel: {\"action\":\"cancel\"}\n")
      append("- unknown: {\"action\":\"unknown\",\"reason\":\"...\"}\n\n")
      append("Examples:\n")
      append("{\"action\":\"launch_app\",\"app\":\"Chrome\"}\n")
      append("{\"action\":\"torch\",\"state\":\"on\"}\n")
      append("{\"action\":\"brightness\",\"percent\":80}\n")
      append("{\"action\":\"timer\",\"op\":\"start\",\"minutes\":5}\n")
      append("{\"action\":\"dial\",\"contact\":\"Mom\"}\n")
      append("{\"action\":\"whatsapp\",\"contact\":\"Sarah\"}\n")
      append("{\"action\":\"ask\",\"question\":\"what is 15 times 23\"}\n")
      append("{\"action\":\"ask\",\"question\":\"who invented the telephone\"}\n")
      // These rules sit in the middle of the examples; the volume, media and screenshot lines
      // after them continue the example list.
      append(
        "Rules: \"call Mom\", \"dial John\", \"ring Sarah\" → dial. Never map those to whatsapp.\n" +
          "Use ask for questions, trivia, definitions, and math that are not device commands.\n" +
          "whatsapp ONLY if transcript contains WhatsApp/WA/watsapp. Never infer WhatsApp from \"text\" or \"message\" alone.\n",
      )
      append("{\"action\":\"volume\",\"percent\":30}\n")
      append("{\"action\":\"media\",\"op\":\"next\"}\n")
      append("{\"action\":\"screenshot\"}\n")
      append("\nInstalled app labels (for launch_app): ")
      append(appsBlock)
      // The transcript is placed between double quotes without escaping, so any quotes it contains
      // pass through unchanged.
      append("\n\nTranscript:\n\"")
      append(transcript.trim())
      append("\"")
    }
  }

  fun buildAgentParsePrompt(transcript: String, appLabels: List<String>): String {
    val body = buildAgentParseInstruction(transcript, appLabels)
    return SidePlusGemmaPrompts.wrap(body)
  }

  /**
   * Unlike the parse prompt, this has no action list or app labels, and it asks for free text
   * rather than JSON.
   */
  fun buildAskInstruction(question: String): String =
    buildString {
      append("You are Side Agent on an Android phone. Answer the question briefly.\n")
      append("For math, compute carefully and reply with the result in as few words as possible.\n")
      append("Keep answers to one or two short sentences.\n")
      append("If unsure, say you are not sure.\n")
      append("Return only the answer — no JSON, labels, or preamble.\n\n")
      append("Question:\n\"")
      append(question.trim())
      append("\"")
    }

  fun buildAskPrompt(question: String): String {
    val body = buildAskInstruction(question)
    return SidePlusGemmaPrompts.wrap(body)
  }
}
