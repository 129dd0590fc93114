// Stand-in (not the real library) for React Native's com.facebook.react.ReactActivity: only the members this
// project calls or overrides. It does the host's part: it sets itself as the current activity of the app's
// bridge context (ReactNativeHost.getReactContext()) while resumed, forwards activity results to that context,
// routes back presses to invokeDefaultOnBackPressed (no JS to handle them) and, as a PermissionAwareActivity,
// hands permission results to the listener given to requestPermissions.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public abstract class ReactActivity extends Activity implements PermissionAwareActivity {
  private ReactActivityDelegate delegate;
  private PermissionListener permissionListener;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ReactApplicationContext c = context();
    if (c != null) c.onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    ReactApplicationContext c = context();
    if (c != null) c.onHostDestroy(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ReactApplicationContext c = context();
    if (c != null) c.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionListener l = permissionListener;
    if (l != null && l.onRequestPermissionsResult(requestCode, permissions, grantResults)) permissionListener = null;
  }

  private ReactApplicationContext context() {
    Application app = getApplication();
    return app instanceof ReactApplication ? ((ReactApplication) app).getReactNativeHost().getReactContext() : null;
  }
}
