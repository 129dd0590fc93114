// Stand-in (not the real library) for React Native's com.facebook.react.bridge.NativeModule: only the members this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
