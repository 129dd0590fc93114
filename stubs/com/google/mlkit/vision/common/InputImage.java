// Stand-in (not the real library) for ML Kit's com.google.mlkit.vision.common.InputImage: only the member this
// project calls. It checks the image can be opened (throwing as the real one does when it cannot) and keeps nothing.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
  private InputImage() {}

  public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
    try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
      if (in == null) throw new FileNotFoundException(String.valueOf(imageUri));
    }
    return new InputImage();
  }
}
