// Stand-in (not the real library) for MediaPipe's com.google.mediapipe.tasks.genai.llminference.LlmInference: only
// the members this project calls (the options builder is the options object itself). No model runs on this JVM:
// createFromOptions fails, as the real one does, when the model path is not an existing file; sizeInTokens counts
// whitespace-separated words. Text comes from LlmInferenceSession.
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;

public final class LlmInference implements AutoCloseable {
  public static final class LlmInferenceOptions {
    private String modelPath;

    private LlmInferenceOptions() {}

    public static LlmInferenceOptions builder() {
      return new LlmInferenceOptions();
    }

    public LlmInferenceOptions setModelPath(String modelPath) {
      this.modelPath = modelPath;
      return this;
    }

    public LlmInferenceOptions setMaxTokens(int maxTokens) {
      return this;
    }

    public LlmInferenceOptions setMaxTopK(int maxTopK) {
      return this;
    }

    public LlmInferenceOptions build() {
      return this;
    }
  }

  private LlmInference() {}

  public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
    if (options.modelPath == null || !new File(options.modelPath).isFile()) {
      throw new IllegalStateException("Model file not found: " + options.modelPath);
    }
    return new LlmInference();
  }

  public int sizeInTokens(String text) {
    String t = text.trim();
    return t.isEmpty() ? 0 : t.split("\\s+").length;
  }

  @Override
  public void close() {}
}
