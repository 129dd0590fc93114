// Stand-in (not the real library) for React Native's com.facebook.react.modules.core.DeviceEventManagerModule:
// only its RCTDeviceEventEmitter, which ReactApplicationContext.getJSModule returns.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
