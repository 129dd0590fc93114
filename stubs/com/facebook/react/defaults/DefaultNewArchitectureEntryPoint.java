// Stand-in (not the real library) for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint:
// only the members this project uses. Nothing reads them: there is no JS engine.
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static volatile ReleaseLevel releaseLevel = ReleaseLevel.STABLE;
  public static final boolean fabricEnabled = true;
}
