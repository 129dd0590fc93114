// Stand-in (not the real library) for React Native's com.facebook.react.common.ReleaseLevel: only the value this project uses.
package com.facebook.react.common;

public enum ReleaseLevel {
  STABLE
}
