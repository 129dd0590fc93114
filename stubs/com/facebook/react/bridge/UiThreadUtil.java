// Stand-in (not the real library) for React Native's com.facebook.react.bridge.UiThreadUtil: posts to the main looper.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private UiThreadUtil() {}

  public static void runOnUiThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
