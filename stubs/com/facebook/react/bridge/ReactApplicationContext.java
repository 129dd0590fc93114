// Stand-in (not the real library) for React Native's com.facebook.react.bridge.ReactApplicationContext: a
// ContextWrapper over the Application. There is no JS engine: the host (a JS-side example runner) plays the JS
// side, so an instance counts as active. Events sent to JS through getJSModule(RCTDeviceEventEmitter) go to the
// static eventListener hook (name, data) when the host has set one, else they are dropped. The host's part:
// onHostResume/onHostDestroy set and clear the current activity, onActivityResult reaches the listeners
// (ReactActivity calls these).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
  /** Host hook: receives every event a module sends to JS (event name, payload). */
  public static volatile BiConsumer<String, Object> eventListener;

  private final List<BaseActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
    BiConsumer<String, Object> l = eventListener;
    if (l != null) l.accept(name, data);
  };
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return true;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }

  public void addActivityEventListener(BaseActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(BaseActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (BaseActivityEventListener l : activityListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }
}
