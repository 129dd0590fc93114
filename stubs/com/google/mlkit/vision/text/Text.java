// Stand-in (not the real library) for ML Kit's com.google.mlkit.vision.text.Text: only the member this project calls.
package com.google.mlkit.vision.text;

public class Text {
  private final String text;

  Text(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
