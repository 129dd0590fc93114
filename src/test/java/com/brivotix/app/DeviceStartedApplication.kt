package com.brivotix.app

import android.content.pm.ProviderInfo
import androidx.startup.InitializationProvider

/**
 * The host's part of a device start: Android creates the manifest's content providers (here WorkManager's
 * initializer) before Application.onCreate; Robolectric does not, so this does it first.
 */
class DeviceStartedApplication : MainApplication() {
  override fun onCreate() {
    InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
    super.onCreate()
  }
}
