/*
 * Builds a LlmModelSettings and a LlmResponseContext with the generated protobuf builders,
 * serializes each with toByteArray and parses it back. The test checks that set fields, repeated
 * fields and a nested message come through unchanged, and that an unset nested field still reads
 * as unset.
 */
package com.google.mediapipe.tasks.genai.llminference.jni.proto

import com.google.mediapipe.tasks.genai.llminference.jni.proto.LlmOptionsProto.LlmModelSettings
import com.google.mediapipe.tasks.genai.llminference.jni.proto.LlmResponseContextProto.LlmResponseContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LlmProtoRoundTripTest {
  @Test
  fun messagesSurviveSerializeAndParse() {
    val settings = LlmModelSettings.newBuilder()
      .setModelPath("/models/é.task").setMaxTokens(512)
      .setLlmPreferredBackend(LlmModelSettings.LlmPreferredBackend.GPU)
      .setVisionModelSettings(LlmModelSettings.VisionModelSettings.newBuilder().setEncoderPath("enc"))
      .addSupportedLoraRanks(4).addSupportedLoraRanks(8).setSupportedLoraRanks(0, 16).build()
    val parsed = LlmModelSettings.parseFrom(settings.toByteArray())
    assertEquals("/models/é.task", parsed.modelPath)
    assertEquals(512, parsed.maxTokens)
    assertEquals(LlmModelSettings.LlmPreferredBackend.GPU, parsed.llmPreferredBackend)
    // Only the encoder path was set on the nested message, so hasAdapterPath stays false after
    // parsing.
    assertTrue(parsed.hasVisionModelSettings() && !parsed.visionModelSettings.hasAdapterPath())
    assertEquals("enc", parsed.visionModelSettings.encoderPath)
    assertEquals(listOf(16, 8), parsed.supportedLoraRanksList)
    // Message equals compares field by field, so this covers every field at once.
    assertEquals(settings, parsed)

    val reply = LlmResponseContext.newBuilder().addResponses("hi").addResponses("there").setDone(true).build()
    val back = LlmResponseContext.parseFrom(reply.toByteArray())
    assertEquals(listOf("hi", "there"), back.responsesList)
    assertTrue(back.done)
  }
}
