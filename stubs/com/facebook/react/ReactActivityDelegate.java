// Stand-in (not the real library) for React Native's com.facebook.react.ReactActivityDelegate. No JS engine,
// so there is no React root view to manage: only the constructor this project calls.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  public ReactActivityDelegate(Activity activity, String mainComponentName) {}
}
