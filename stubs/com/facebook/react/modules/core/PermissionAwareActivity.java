// Stand-in (not the real library) for React Native's com.facebook.react.modules.core.PermissionAwareActivity:
// only the member this project calls. ReactActivity implements it.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
