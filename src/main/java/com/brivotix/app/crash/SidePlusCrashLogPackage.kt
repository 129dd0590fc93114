/*
 * Registers SidePlusCrashLogModule as the single native module of this package, built fresh for
 * each React context. The package contributes no view managers.
 */
package com.brivotix.app.crash

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SidePlusCrashLogPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(SidePlusCrashLogModule(reactContext))
}
