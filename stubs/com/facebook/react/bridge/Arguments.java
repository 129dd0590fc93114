// Stand-in (not the real library) for React Native's com.facebook.react.bridge.Arguments: makes the plain
// map/array types of this stand-in. Only the members this project calls.
package com.facebook.react.bridge;

import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  public static WritableMap makeNativeMap(Map<String, Object> map) {
    WritableMap m = new WritableMap();
    if (map != null) m.map.putAll(map);
    return m;
  }
}
