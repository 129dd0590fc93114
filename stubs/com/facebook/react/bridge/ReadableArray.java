// Stand-in (not the real library) for React Native's com.facebook.react.bridge.ReadableArray: a plain list backed
// by an ArrayList. toArrayList is for the host to print it.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
  final List<Object> list = new ArrayList<>();

  public int size() {
    return list.size();
  }

  public String getString(int index) {
    return (String) list.get(index);
  }

  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(list);
  }

  @Override
  public String toString() {
    return list.toString();
  }
}
