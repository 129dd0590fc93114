// Stand-in (not the real library) for ML Kit's com.google.mlkit.vision.text.TextRecognizer (a class here). There is
// no OCR engine on this JVM: every image gives an empty Text (no text found).
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

public class TextRecognizer implements Closeable {
  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    return new Task<>(new Text(""), null);
  }

  @Override
  public void close() {}
}
