// Stand-in (not the real library) for React Native's com.facebook.react.bridge.WritableMap: only the setters
// this project calls, on the LinkedHashMap of ReadableMap.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
  public void putString(String key, String value) {
    map.put(key, value);
  }

  public void putInt(String key, int value) {
    map.put(key, value);
  }

  public void putDouble(String key, double value) {
    map.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    map.put(key, value);
  }

  public void putMap(String key, ReadableMap value) {
    map.put(key, value);
  }
}
