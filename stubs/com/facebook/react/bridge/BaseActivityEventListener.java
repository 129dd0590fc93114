// Stand-in (not the real library) for React Native's com.facebook.react.bridge.BaseActivityEventListener:
// only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener {
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
