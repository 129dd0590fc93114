// Stand-in (not the real library) for Expo's expo.modules.ApplicationLifecycleDispatcher. No Expo modules are
// linked here, so there is no one to dispatch to: both calls do nothing.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {}

  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
