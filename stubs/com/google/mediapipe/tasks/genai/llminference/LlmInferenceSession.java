// Stand-in (not the real library) for MediaPipe's com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession:
// only the members this project calls (the options builder is the options object itself). No model runs here:
// generateResponse returns "[stand-in] " followed by the first 8 words of the query with <...> markup removed.
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Arrays;

public final class LlmInferenceSession implements AutoCloseable {
  public static final class LlmInferenceSessionOptions {
    private LlmInferenceSessionOptions() {}

    public static LlmInferenceSessionOptions builder() {
      return new LlmInferenceSessionOptions();
    }

    public LlmInferenceSessionOptions setTemperature(float temperature) {
      return this;
    }

    public LlmInferenceSessionOptions setTopK(int topK) {
      return this;
    }

    public LlmInferenceSessionOptions setTopP(float topP) {
      return this;
    }

    public LlmInferenceSessionOptions build() {
      return this;
    }
  }

  private final StringBuilder query = new StringBuilder();

  private LlmInferenceSession() {}

  public static LlmInferenceSession createFromOptions(LlmInference llmInference, LlmInferenceSessionOptions options) {
    return new LlmInferenceSession();
  }

  public void addQueryChunk(String inputText) {
    query.append(inputText);
  }

  public String generateResponse() {
    String[] words = query.toString().replaceAll("<[^>]*>", " ").trim().split("\\s+");
    return "[stand-in] " + String.join(" ", Arrays.copyOf(words, Math.min(8, words.length)));
  }

  @Override
  public void close() {}
}
