// Stand-in (not the real library) for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() {}
}
