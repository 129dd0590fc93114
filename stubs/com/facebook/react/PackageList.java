// Stand-in (not the real library) for React Native's generated com.facebook.react.PackageList. This build
// autolinks no packages, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
