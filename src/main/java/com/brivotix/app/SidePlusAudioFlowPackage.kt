/*
 * Registers the app's native modules with React Native, building every one on the
 * ReactApplicationContext it is given, and contributes no view managers.
 */
package com.brivotix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewManager

class SidePlusAudioFlowPackage : ReactPackage {
    /**
     * A new set of module instances is created for each context passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf<ReactContextBaseJavaModule>(
            SidePlusGeminiPrefsModule(reactContext),
            SidePlusAudioPermissionModule(reactContext),
            SidePlusContactsPermissionModule(reactContext),
            SidePlusAssistantModule(reactContext),
            SidePlusAiCreditsPrefsModule(reactContext),
            SidePlusOnDeviceAiModule(reactContext),
            SidePlusModelDownloadModule(reactContext),
            SidePlusDownloadNotificationModule(reactContext),
            SidePlusParakeetModule(reactContext),
        )

    /**
     * An empty list means this package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
