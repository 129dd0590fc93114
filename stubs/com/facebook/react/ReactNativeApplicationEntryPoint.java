// Stand-in (not the real library) for React Native's com.facebook.react.ReactNativeApplicationEntryPoint.
// There is no JS engine or native library to load, so loadReactNative does nothing.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
