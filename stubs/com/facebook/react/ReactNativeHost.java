// Stand-in (not the real library) for React Native's com.facebook.react.ReactNativeHost. No JS engine: the host
// (a JS-side example runner) takes the packages from getPackages() (public here so it and wrappers can read them)
// and builds their modules with getReactContext(), the one bridge context of this host.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index";
  }

  public abstract boolean getUseDeveloperSupport();

  /** Made on first use, as the application is not yet attached while the host is constructed. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) reactContext = new ReactApplicationContext(application);
    return reactContext;
  }
}
