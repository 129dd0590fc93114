/*
 * Builds the intents for making this app the default assistant: a role-request intent where the
 * role manager supports the assistant role, and an ordered list of settings screens to try
 * otherwise. Nothing here starts an activity or checks whether an intent resolves.
 */
package com.brivotix.app

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

object SidePlusDefaultAssistantIntents {
  fun roleRequestIntent(context: Context): Intent? {
    // RoleManager exists only from Android 10, so older versions get null here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return null
    }

    val roleManager = context.getSystemService(RoleManager::class.java)
    return if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
      roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
    } else {
      null
    }
  }

  /**
   * Explicit settings components come first, then generic Settings actions; the assist-gesture
   * action is added only on Android 12 and later, so the list holds five or six entries.
   */
  fun fallbackSettingsIntents(): List<Intent> =
      buildList {
        add(
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$ManageAssistActivity"
                )
            )
        )
        add(
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.applications.defaultapps.ManageDefaultAppsActivity"
                )
            )
        )
        add(
            Intent().setComponent(
                ComponentName(
                    "com.samsung.android.settings",
                    "com.samsung.android.settings.applications.defaultapps.DefaultAppPickerActivity"
                )
            )
        )
        add(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        add(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          add(Intent("android.settings.ASSIST_GESTURE_SETTINGS"))
        }
      }
}
