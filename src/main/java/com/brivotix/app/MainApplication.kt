/*
 * Sets up the React Native host wrapped for Expo modules, with autolinked packages plus the app's
 * own native packages, developer support off and the new architecture on. onCreate installs the
 * crash reporter, sets the release level, loads React Native, notifies Expo of application
 * creation, and then schedules two background workers. Configuration changes are forwarded to
 * Expo's lifecycle dispatcher.
 */
package com.brivotix.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.brivotix.app.crash.SidePlusCrashLogPackage
import com.brivotix.app.crash.SidePlusCrashReporter
import com.brivotix.app.feedflags.FeedFlagsConfigFetchWorker
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.apply {
                  add(SidebarOverlayPackage())
                  add(SidePlusScreenCapturePackage())
                  add(SidePlusAudioFlowPackage())
                  add(SidePlusSnippetsPackage())
                  add(SidePlusFeedFlagsPackage())
                  add(SidePlusPremiumPackage())
                  add(SidePlusPocketPackage())
                  add(SidePlusUiSoundsPackage())
                  add(SidePlusCrashLogPackage())
                }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            // With developer support off, the app runs from its bundled JavaScript instead of a
            // development server.
            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true
          })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // The crash reporter is installed before React Native is loaded, so it is already in place for
    // the startup steps that follow.
    SidePlusCrashReporter.install(this)
    DefaultNewArchitectureEntryPoint.releaseLevel =
    try {
      // The literal uppercases to a valid constant name. The catch only guards the lookup, and it
      // falls back to the same STABLE level.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    // Both workers are scheduled on every process start, after React Native and Expo are
    // initialised.
    PremiumCheckWorker.schedule(this)
    FeedFlagsConfigFetchWorker.schedule(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
