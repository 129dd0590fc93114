// Stand-in (not the real library) for React Native's com.facebook.react.bridge.WritableArray: pushMap is called by
// this project; pushString lets the host pass a string array argument.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
  public void pushMap(ReadableMap map) {
    list.add(map);
  }

  public void pushString(String value) {
    list.add(value);
  }
}
