// Stand-in (not the real library) for React Native's com.facebook.react.bridge.ReadableMap: a plain map backed by
// a LinkedHashMap (a class here, not a native map). toHashMap is for the host to print it.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
  final Map<String, Object> map = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return map.containsKey(name);
  }

  public boolean getBoolean(String name) {
    return (Boolean) map.get(name);
  }

  public int getInt(String name) {
    return ((Number) map.get(name)).intValue();
  }

  public ReadableMap getMap(String name) {
    return (ReadableMap) map.get(name);
  }

  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(map);
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
