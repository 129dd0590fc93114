// Stand-in (not the real library) for React Native's com.facebook.react.defaults.DefaultReactNativeHost (Kotlin,
// so that isNewArchEnabled can be overridden as a property). Only the members this project uses.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean
    get() = false
}
