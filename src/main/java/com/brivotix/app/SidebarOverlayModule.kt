/*
 * React Native bridge module, registered under the name "SidebarOverlay", that lets JavaScript
 * control the sidebar overlay. It covers overlay, write-settings and notification-listener
 * permissions, starting and stopping SidebarOverlayService, timer and caffeine controls, the
 * in-app review flow, and settings kept in the "sideplus_overlay" SharedPreferences file. Most
 * setters first write their values to that file and then post a reload call to the main thread, so
 * the service rereads the values already stored. Calls that touch the service go through
 * mainHandler, while slow queries run on a new Thread and settle their Promise back through
 * mainHandler.
 */
package com.brivotix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.review.ReviewManagerFactory
import com.brivotix.app.clipboard.SidePlusClipboardCaptureStore
import com.brivotix.app.overlay.cancelTimer
import com.brivotix.app.overlay.clampTimerPickerMinutes
import com.brivotix.app.overlay.isCaffeineEnabled
import com.brivotix.app.overlay.isTimerSetupMode
import com.brivotix.app.overlay.previewVolumeSlider
import com.brivotix.app.overlay.previewVolumeSliderLandscape
import com.brivotix.app.overlay.closeScuttleRun
import com.brivotix.app.overlay.openScuttleRun
import com.brivotix.app.overlay.refreshTimerNotification
import com.brivotix.app.overlay.refreshTimerPickerScrollColumn
import com.brivotix.app.overlay.startTimer
import com.brivotix.app.overlay.refreshVolumeSliderAppearance
import com.brivotix.app.overlay.stopVolumeSliderPreview

class SidebarOverlayModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * JavaScript reaches this module through this name, as NativeModules.SidebarOverlay.
   */
  override fun getName(): String = "SidebarOverlay"

  @ReactMethod
  fun canDrawOverlays(promise: Promise) {
      try {
          // Resolves with a boolean. Any exception rejects with code E_OVERLAY_CHECK.
          promise.resolve(Settings.canDrawOverlays(reactApplicationContext))
      } catch (e: Exception) {
          promise.reject("E_OVERLAY_CHECK", e.message, e)
      }
  }

  @ReactMethod
  fun setVisible(visible: Boolean) {
      // The context is read before posting, so the posted block uses the context that existed when
      // JavaScript made the call.
      val ctx = reactApplicationContext
      mainHandler.post {
          // Hiding stops the service without any permission check. Showing needs overlay
          // permission; without it the call does nothing, and because there is no promise the
          // caller gets no signal.
          if (!visible) {
              SidebarOverlayService.stop(ctx)
              return@post
          }
          if (!Settings.canDrawOverlays(ctx)) {
              return@post
          }
          SidebarOverlayService.start(ctx)
      }
  }

  @ReactMethod
  fun setOverlayVisible(visible: Boolean) {
      mainHandler.post {
          SidebarOverlayService.setOverlayVisible(visible)
      }
  }

  /**
   * Returns the list of launchable apps as a JSON-encoded string.
   */
  @ReactMethod
  fun getLaunchableApps(promise: Promise) {
      val appContext = reactApplicationContext
      // Runs off the main thread because listing installed applications and loading their labels
      // can be slow. Both success and failure are handed back through mainHandler.
      Thread {
          try {
              val pm = appContext.packageManager
              val installed = pm.getInstalledApplications(PackageManager.GET_META_DATA)
              // LinkedHashMap preserves first-seen order (de-dupes duplicate intents per package).
              val byPackage = LinkedHashMap<String, String>()
              for (info in installed) {
                  // Entries with a null package name are skipped, and a package already in the map
                  // is not checked a second time.
                  val pkg = info.packageName ?: continue
                  if (byPackage.containsKey(pkg)) continue
                  // Only packages that have a launch intent are kept. An exception from the lookup
                  // counts as "not launchable", so the package is dropped instead of failing the
                  // whole list.
                  val hasLaunch = try {
                      pm.getLaunchIntentForPackage(pkg) != null
                  } catch (_: Exception) {
                      false
                  }
                  if (!hasLaunch) continue
                  val label = try {
                      // A blank or whitespace-only label falls back to the package name, and so
                      // does a label that throws while loading. For example, a label of "  "
                      // becomes the package name.
                      info.loadLabel(pm).toString().trim().ifEmpty { pkg }
                  } catch (_: Exception) {
                      pkg
                  }
                  byPackage[pkg] = label
              }
              // Sorted case-insensitively by label, so "zoom" and "Alpha" come out as Alpha, zoom.
              // sortedBy is stable, so equal labels keep their first-seen order.
              val sorted = byPackage.entries.sortedBy { it.value.lowercase() }
              val arr = org.json.JSONArray()
              for ((pkg, label) in sorted) {
                  val obj = org.json.JSONObject()
                  obj.put("packageName", pkg)
                  obj.put("label", label)
                  arr.put(obj)
              }
              // The result is a JSON string, not a bridge array, so JavaScript must parse it, e.g.
              // [{"packageName":"…","label":"…"}].
              val payload = arr.toString()
              mainHandler.post { promise.resolve(payload) }
          } catch (e: Exception) {
              mainHandler.post { promise.reject("E_APPS", e.message, e) }
          }
      }.start()
  }

  /** JSON list of {packageName, label} for installed icon packs (background thread). */
  @ReactMethod
  fun getInstalledIconPacks(promise: Promise) {
      val appContext = reactApplicationContext
      Thread {
          try {
              // Each discovered pack becomes one {packageName, label} object, in the order
              // discoverIconPacks returns them. Any exception rejects with E_ICON_PACKS on the
              // main thread.
              val packs = IconPackManager.discoverIconPacks(appContext)
              val arr = org.json.JSONArray()
              for (p in packs) {
                  arr.put(
                      org.json.JSONObject()
                          .put("packageName", p.packageName)
                          .put("label", p.label)
                  )
              }
              val payload = arr.toString()
              mainHandler.post { promise.resolve(payload) }
          } catch (e: Exception) {
              mainHandler.post { promise.reject("E_ICON_PACKS", e.message, e) }
          }
      }.start()
  }

  @ReactMethod
  fun setShortcuts(json: String) {
      val appCtx = reactApplicationContext
      // The JSON is stored as-is, without validation. commit() writes synchronously on the calling
      // thread before the service is asked to apply the shortcuts from prefs.
      appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putString("shortcuts_json", json)
          .commit()
      mainHandler.post {
          SidebarOverlayService.applyShortcutsFromPrefs()
      }
  }

  @ReactMethod
  fun setClipboardHistoryEnabled(enabled: Boolean) {
      // Unlike most setters here, this runs on the calling thread and delegates to the capture
      // store without a service reload.
      SidePlusClipboardCaptureStore.setEnabled(reactApplicationContext, enabled)
  }

  @ReactMethod
  fun drainOverlayClipboardCaptures(promise: Promise) {
      try {
          val ctx = reactApplicationContext
          // Each pending capture becomes a bridge map. A missing id or text becomes "", and a
          // missing createdAt becomes 0.
          val arr = SidePlusClipboardCaptureStore.drainPendingCaptures(ctx)
          val out = Arguments.createArray()
          for (i in 0 until arr.length()) {
              val o = arr.getJSONObject(i)
              val row = Arguments.createMap()
              row.putString("id", o.optString("id", ""))
              row.putString("text", o.optString("text", ""))
              // The timestamp is sent as a double because bridge maps carry numbers as JavaScript
              // doubles and have no long type.
              row.putDouble("createdAt", o.optLong("createdAt", 0L).toDouble())
              out.pushMap(row)
          }
          promise.resolve(out)
      } catch (e: Exception) {
          promise.reject("E_CLIPBOARD_DRAIN", e.message, e)
      }
  }

  @ReactMethod
  fun setAudioPillEnabled(enabled: Boolean) {
      val appCtx = reactApplicationContext
      // apply() updates the in-memory prefs at once and writes to disk in the background, so the
      // layout reload posted next already sees the new flag.
      appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("audio_pill_enabled", enabled)
          .apply()
      mainHandler.post {
          SidebarOverlayService.applyAudioPillLayoutFromPrefs()
      }
  }

  @ReactMethod
  fun getAudioPillEnabled(promise: Promise) {
      try {
          val appCtx = reactApplicationContext
          val sp = appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          // When the key has never been written, the pill counts as enabled (default true).
          promise.resolve(sp.getBoolean("audio_pill_enabled", true))
      } catch (e: Exception) {
          promise.reject("E_AUDIO_PILL_ENABLED", e.message, e)
      }
  }

  @ReactMethod
  fun setAudioPillLayout(
      offsetXDp: Int,
      nudgeDownDp: Int,
      innerHeightDp: Int,
      backgroundEnabled: Boolean,
      pillScalePercent: Int,
      waveScalePercent: Int,
  ) {
      val appCtx = reactApplicationContext
      // Each value is clamped before it is stored. For example, offsetXDp 100 is stored as 80, and
      // innerHeightDp 20 is stored as 28.
      appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putInt("audio_pill_offset_x_dp", offsetXDp.coerceIn(-40, 80))
          .putInt("audio_pill_nudge_down_dp", nudgeDownDp.coerceIn(0, 80))
          .putInt("audio_pill_inner_height_dp", innerHeightDp.coerceIn(28, 42))
          .putBoolean("audio_pill_bg_enabled", backgroundEnabled)
          .putInt("audio_pill_scale_percent", pillScalePercent.coerceIn(70, 170))
          .putInt("audio_wave_scale_percent", waveScalePercent.coerceIn(60, 190))
          .apply()
      mainHandler.post {
          SidebarOverlayService.applyAudioPillLayoutFromPrefs()
      }
  }

  @ReactMethod
  fun getAudioPillLayout(promise: Promise) {
      try {
          val appCtx = reactApplicationContext
          val sp = appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          val map = Arguments.createMap()
          // The defaults used for unset keys are: enabled true, background true, offset 0, nudge
          // 12, height 34, both scales 100. Stored values were already clamped by
          // setAudioPillLayout.
          map.putBoolean("enabled", sp.getBoolean("audio_pill_enabled", true))
          map.putBoolean("backgroundEnabled", sp.getBoolean("audio_pill_bg_enabled", true))
          map.putInt("offsetXDp", sp.getInt("audio_pill_offset_x_dp", 0))
          map.putInt("nudgeDownDp", sp.getInt("audio_pill_nudge_down_dp", 12))
          map.putInt("innerHeightDp", sp.getInt("audio_pill_inner_height_dp", 34))
          map.putInt("pillScalePercent", sp.getInt("audio_pill_scale_percent", 100))
          map.putInt("waveScalePercent", sp.getInt("audio_wave_scale_percent", 100))
          promise.resolve(map)
      } catch (e: Exception) {
          promise.reject("E_AUDIO_PILL", e.message, e)
      }
  }

  @ReactMethod
  fun applyAppearance(
      collapsedWidthDp: Int,
      collapsedHeightDp: Int,
      dockRight: Boolean,
      expandedWidthDp: Int,
      panelAlpha: Double,
      appearanceMode: String,
      barColorHex: String,
      disableInLandscape: Boolean,
      showInScreenshots: Boolean,
      offsetXDp: Int,
      offsetYDp: Int,
      volumeSliderEnabled: Boolean = false,
      volumeSliderRight: Boolean = true,
      expandedPillWidthDp: Int = 36,
      expandedPillHeightDp: Int = 310,
      expandedToolIconSizeDp: Int = 26,
      hsuiToolIconScreenInsetDp: Int = 0,
      expandedToolIconColorHex: String = "#FFFFFF",
      volumeSliderColorHex: String = "#FFFFFF",
      volumeSliderWidthDp: Int = 27,
      volumeSliderBarOffsetXDp: Int = 0,
      volumeSliderOffsetYDp: Int = 0,
      volumeSliderLandscapeOffsetYDp: Int = 0,
      monochromeAppShortcutIcons: Boolean = false,
      useOldDock: Boolean = false,
      useLucentGlass: Boolean = false,
      hapticsEnabled: Boolean = true,
      volumeSliderMinimalStyle: Boolean = false,
      volumeSliderVolUpOffsetYDp: Int = 80,
      volumeSliderVolDownOffsetYDp: Int = 150,
      volumeSliderStepLevels: Int = 14,
      useLongDock: Boolean = false,
      brightnessDockModeEnabled: Boolean = false,
      volumeMixerEnabled: Boolean = false,
      iconPackPackageName: String? = null,
      mediaEdgeProgressEnabled: Boolean = false,
      mediaEdgeSwipeOpensController: Boolean = false,
      mediaNowPlayingChromeEnabled: Boolean = false,
      mediaControllerStyle: String? = "edge",
      mediaCutoutOffsetXDp: Int = 0,
      mediaCutoutOffsetYDp: Int = 0,
      mediaCutoutSizeDp: Int = 44,
      lucentDockSoundsEnabled: Boolean = true,
      classicHsuiDockSoundsEnabled: Boolean = true,
  ) {
      val appCtx = reactApplicationContext
      // All fields go into one editor and one apply(), clamped where ranges apply; for example,
      // collapsedWidthDp 30 becomes 26. Any appearanceMode other than "light" is stored as "dark",
      // and mediaControllerStyle is stored as "cutout" or "edge". use_old_dock is forced true
      // whenever lucent glass is on. A blank icon pack name becomes null, which removes the key.
      // panelAlpha is converted to a float and clamped to 0..1.
      appCtx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putInt("collapsed_w", collapsedWidthDp.coerceIn(8, 26))
          .putInt("collapsed_h", collapsedHeightDp.coerceIn(100, 360))
          .putBoolean("dock_right", dockRight)
          .putInt("expanded_w", expandedWidthDp.coerceIn(20, 100))
          .putFloat("panel_alpha", panelAlpha.toFloat().coerceIn(0f, 1f))
          .putString(
              "appearance_mode",
              if (appearanceMode == "light") "light" else "dark",
          )
          .putString("bar_color_hex", barColorHex)
          .putBoolean("disable_in_landscape", disableInLandscape)
          .putBoolean("show_in_screenshots", showInScreenshots)
          .putInt("offset_x_dp", offsetXDp.coerceIn(-20, 20))
          .putInt("offset_y_dp", offsetYDp.coerceIn(0, 500))
          .putBoolean("volume_slider_enabled", volumeSliderEnabled)
          .putInt("expanded_pill_width_dp", expandedPillWidthDp.coerceIn(30, 50))
          .putInt("expanded_pill_height_dp", expandedPillHeightDp.coerceIn(260, 310))
          .putInt("expanded_tool_icon_size_dp", expandedToolIconSizeDp.coerceIn(20, 28))
          .putInt("hsui_tool_icon_screen_inset_dp", hsuiToolIconScreenInsetDp.coerceIn(0, 24))
          .putString("expanded_tool_icon_color_hex", expandedToolIconColorHex)
          .putString("volume_slider_color_hex", volumeSliderColorHex)
          .putInt("volume_slider_width_dp", volumeSliderWidthDp.coerceIn(10, 64))
          .putInt("volume_slider_bar_offset_x_dp", volumeSliderBarOffsetXDp.coerceIn(-40, 40))
          .putBoolean("volume_slider_right", volumeSliderRight)
          .putInt("volume_slider_offset_y_dp", volumeSliderOffsetYDp.coerceIn(0, 400))
          .putInt(
              "volume_slider_landscape_offset_y_dp",
              volumeSliderLandscapeOffsetYDp.coerceIn(-120, 120),
          )
          .putBoolean("monochrome_app_shortcut_icons", monochromeAppShortcutIcons)
          .putBoolean("use_old_dock", useOldDock || useLucentGlass)
          .putBoolean("use_lucent_glass", useLucentGlass)
          .putBoolean("use_long_dock", useLongDock)
          .putBoolean("brightness_dock_mode_enabled", brightnessDockModeEnabled)
          .putBoolean("volume_mixer_enabled", volumeMixerEnabled)
          .putBoolean("haptics_enabled", hapticsEnabled)
          .putBoolean("volume_slider_minimal_style", volumeSliderMinimalStyle)
          .putInt("volume_slider_vol_up_offset_y_dp", volumeSliderVolUpOffsetYDp.coerceIn(0, 196))
          .putInt("volume_slider_vol_down_offset_y_dp", volumeSliderVolDownOffsetYDp.coerceIn(0, 196))
          .putInt("volume_slider_step_levels", volumeSliderStepLevels.coerceIn(1, 18))
          .putString("icon_pack_package", iconPackPackageName?.trim()?.takeIf { it.isNotEmpty() })
          .putBoolean("media_edge_progress_enabled", mediaEdgeProgressEnabled)
          .putBoolean("media_edge_swipe_opens_controller", mediaEdgeSwipeOpensController)
          .putBoolean("media_now_playing_chrome_enabled", mediaNowPlayingChromeEnabled)
          .putString(
              "media_controller_style",
              if (mediaControllerStyle == "cutout") "cutout" else "edge",
          )
          .putInt("media_cutout_offset_x_dp", mediaCutoutOffsetXDp.coerceIn(-120, 120))
          .putInt("media_cutout_offset_y_dp", mediaCutoutOffsetYDp.coerceIn(-100, 160))
          .putInt("media_cutout_size_dp", mediaCutoutSizeDp.coerceIn(28, 80))
          .putBoolean("lucent_dock_sounds_enabled", lucentDockSoundsEnabled)
          .putBoolean("classic_hsui_dock_sounds_enabled", classicHsuiDockSoundsEnabled)
          .apply()
      // The reload is posted only after every field has been written, so the service reads one
      // consistent set of appearance values.
      mainHandler.post {
          SidebarOverlayService.reloadFromPrefs()
      }
  }

  /** Applies the edge bar's Y offset and alpha live. */
  @ReactMethod
  fun applyEdgeBarLiveTuning(offsetYDp: Int, panelAlpha: Double) {
    // Unlike its neighbours, this call is neither posted to mainHandler nor written to prefs; it
    // runs on the calling thread and only affects the running service.
    SidebarOverlayService.applyEdgeBarLiveTuning(offsetYDp, panelAlpha.toFloat())
  }

  @ReactMethod
  fun refreshVolumeSliderAppearance() {
      mainHandler.post {
          SidebarOverlayService.refreshVolumeSliderAppearance()
      }
  }

  @ReactMethod
  fun previewVolumeSlider(durationMs: Int) {
      mainHandler.post {
          SidebarOverlayService.previewVolumeSlider(durationMs)
      }
  }

  @ReactMethod
  fun stopVolumeSliderPreview() {
      mainHandler.post {
          SidebarOverlayService.stopVolumeSliderPreview()
      }
  }

  @ReactMethod
  fun previewVolumeSliderLandscape(durationMs: Int, promise: Promise) {
      // The promise resolves true once the preview call returns without throwing. A thrown
      // exception rejects with PREVIEW_LANDSCAPE.
      mainHandler.post {
          try {
              SidebarOverlayService.previewVolumeSliderLandscape(durationMs)
              promise.resolve(true)
          } catch (e: Exception) {
              promise.reject("PREVIEW_LANDSCAPE", e.message, e)
          }
      }
  }

  @ReactMethod
  fun hideSidebarTemporarily(durationMs: Double) {
      // JavaScript numbers arrive as Double, and toLong truncates them, so 1500.7 ms becomes 1500
      // ms.
      val ms = durationMs.toLong()
      mainHandler.post {
          SidebarOverlayService.hideSidebarTemporarily(ms)
      }
  }

  @ReactMethod
  fun restoreOverlayAfterCapture() {
      mainHandler.post {
          // When no service instance exists, the call does nothing.
          SidebarOverlayService.instance?.restoreOverlayAfterCapture()
      }
  }

  @ReactMethod
  fun hasWriteSettingsPermission(promise: Promise) {
      try {
          // Resolves with whether this app may currently modify system settings.
          promise.resolve(Settings.System.canWrite(reactApplicationContext))
      } catch (e: Exception) {
          promise.reject("WRITE_SETTINGS", e.message, e)
      }
  }

  @ReactMethod
  fun openWriteSettingsPermission(promise: Promise) {
      try {
          val ctx = reactApplicationContext
          // Resolves true when the permission is already granted. Otherwise it opens the system
          // screen for this package and resolves false, meaning the screen was shown, not that
          // access was refused. The caller must check again later with hasWriteSettingsPermission.
          if (Settings.System.canWrite(ctx)) {
              promise.resolve(true)
              return
          }
          val intent =
              Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                  data = Uri.parse("package:${ctx.packageName}")
                  // The intent is started from the application context, not an Activity, which
                  // requires FLAG_ACTIVITY_NEW_TASK.
                  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              }
          ctx.startActivity(intent)
          promise.resolve(false)
      } catch (e: Exception) {
          promise.reject("WRITE_SETTINGS", e.message, e)
      }
  }

  @ReactMethod
  fun requestReview(promise: Promise) {
      mainHandler.post {
          // Launching the review flow needs a foreground Activity, so the call rejects when none
          // is attached.
          val activity = reactApplicationContext.currentActivity
          if (activity == null) {
              promise.reject("E_NO_ACTIVITY", "No active activity")
              return@post
          }
          try {
              val manager = ReviewManagerFactory.create(reactApplicationContext)
              // This is a two-step chain: requestReviewFlow must succeed and give a non-null
              // result before launchReviewFlow is called with it. Each step rejects with its own
              // code and falls back to a default message when there is no exception text.
              manager.requestReviewFlow().addOnCompleteListener { req ->
                  if (!req.isSuccessful || req.result == null) {
                      val msg = req.exception?.message ?: "Could not create review request"
                      promise.reject("E_REVIEW_REQUEST", msg)
                      return@addOnCompleteListener
                  }
                  manager.launchReviewFlow(activity, req.result).addOnCompleteListener { launch ->
                      if (launch.isSuccessful) {
                          promise.resolve(true)
                      } else {
                          val msg = launch.exception?.message ?: "Review launch failed"
                          promise.reject("E_REVIEW_LAUNCH", msg)
                      }
                  }
              }
          } catch (e: Exception) {
              // This catch only sees exceptions thrown synchronously while creating the manager or
              // starting the request. Failures inside the task listeners settle the promise from
              // their task results.
              promise.reject("E_REVIEW", e.message, e)
          }
      }
  }

  @ReactMethod
  fun setServiceEnabled(enabled: Boolean) {
      val ctx = reactApplicationContext
      // The flag is persisted before starting or stopping. previewExpandedDock reads this same key
      // to decide whether it may run.
      ctx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("sidebar_service_enabled", enabled)
          .apply()
      mainHandler.post {
          if (!enabled) {
              SidebarOverlayService.stop(ctx)
              return@post
          }
          if (!Settings.canDrawOverlays(ctx)) return@post
          SidebarOverlayService.start(ctx)
      }
  }

  @ReactMethod
  fun hasNotificationListenerPermission(promise: Promise) {
      try {
          // Granted when this app's package is among the enabled notification listener packages.
          val enabled =
              NotificationManagerCompat.getEnabledListenerPackages(reactApplicationContext)
                  .contains(reactApplicationContext.packageName)
          promise.resolve(enabled)
      } catch (e: Exception) {
          promise.reject("NOTIFICATION_LISTENER", e.message, e)
      }
  }

  @ReactMethod
  fun openNotificationListenerSettings(promise: Promise) {
      try {
          val ctx = reactApplicationContext
          // Same pattern as openWriteSettingsPermission: true means already granted, and false
          // means the settings screen was opened.
          val enabled = NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
          if (enabled) {
              promise.resolve(true)
              return
          }
          val intent =
              Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              }
          ctx.startActivity(intent)
          promise.resolve(false)
      } catch (e: Exception) {
          promise.reject("NOTIFICATION_LISTENER", e.message, e)
      }
  }

  @ReactMethod
  fun setCaffeineEnabled(enabled: Boolean) {
      mainHandler.post {
          // The flag is written on the main thread. getCaffeineEnabled reads it directly, without
          // going through mainHandler.
          SidebarOverlayService.isCaffeineEnabled = enabled
      }
  }

  @ReactMethod
  fun getCaffeineEnabled(promise: Promise) {
      promise.resolve(SidebarOverlayService.isCaffeineEnabled)
  }

  @ReactMethod
  fun startTimer() {
      mainHandler.post {
          SidebarOverlayService.startTimer()
      }
  }

  @ReactMethod
  fun cancelTimer() {
      mainHandler.post {
          SidebarOverlayService.cancelTimer()
      }
  }

  @ReactMethod
  fun getTimerSettings(promise: Promise) {
      try {
          val sp =
              reactApplicationContext.getSharedPreferences(
                  "sideplus_overlay",
                  Context.MODE_PRIVATE,
              )
          // The default is 600_000 ms (10 minutes), and a stored value is clamped to 1–60 minutes.
          val durationMs =
              sp.getLong("timer_duration_ms", 600_000L)
                  .coerceIn(60_000L, 3_600_000L)
          val sound = sp.getBoolean("timer_sound_enabled", true)
          // Maps the older string band key to a min/max pair. Both an unknown and an absent value
          // fall back to 1–20.
          fun oldBandToRange(raw: String?): Pair<Int, Int> =
              when (raw) {
                  "1-10" -> 1 to 10
                  "11-20" -> 11 to 20
                  "21-30" -> 21 to 30
                  "31-40" -> 31 to 40
                  "41-50" -> 41 to 50
                  "51-60" -> 51 to 60
                  else -> 1 to 20
              }
          val (rMin, rMax) =
              if (sp.contains("timer_picker_range_min")) {
                  val mn =
                      sp.getInt(
                              "timer_picker_range_min",
                              1,
                          )
                          .coerceIn(1, 60)
                  val mx =
                      sp.getInt(
                              "timer_picker_range_max",
                              20,
                          )
                          .coerceIn(mn, 60)
                  mn to mx
              } else {
                  oldBandToRange(sp.getString("timer_picker_range", null))
              }
          val m = Arguments.createMap()
          // The duration is converted from ms to whole minutes, e.g. 600_000 / 60_000 = 10.
          m.putInt("durationMinutes", (durationMs / 60_000L).toInt().coerceIn(1, 60))
          m.putBoolean("soundEnabled", sound)
          m.putInt("pickerRangeMin", rMin)
          m.putInt("pickerRangeMax", rMax)
          promise.resolve(m)
      } catch (e: Exception) {
          promise.reject("TIMER_SETTINGS", e.message, e)
      }
  }

  @ReactMethod
  fun setTimerSettings(
      durationMinutes: Int,
      soundEnabled: Boolean,
      pickerRangeMin: Int,
      pickerRangeMax: Int,
  ) {
      // Minutes are clamped before conversion, so 90 minutes is stored as 60 × 60_000 = 3_600_000
      // ms.
      val durationMs = durationMinutes.coerceIn(1, 60) * 60_000L
      val lo = pickerRangeMin.coerceIn(1, 60)
      var hi = pickerRangeMax.coerceIn(1, 60)
      // An inverted range collapses to a single value, e.g. min 12 and max 5 become 12–12.
      if (hi < lo) hi = lo
      // The picker shows at most 20 numbers.
      if (hi - lo + 1 > 20) {
          // For example, lo 5 and hi 40 span 36 numbers, so hi becomes 24. With lo 50 the span is
          // at most 11, so hi is left unchanged.
          hi = (lo + 20 - 1).coerceAtMost(60)
      }
      reactApplicationContext
          .getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          .edit()
          .putLong("timer_duration_ms", durationMs)
          .putBoolean("timer_sound_enabled", soundEnabled)
          .putInt("timer_picker_range_min", lo)
          .putInt("timer_picker_range_max", hi)
          .apply()
      mainHandler.post {
          // With no running service, only the prefs are updated. Otherwise the live fields are set
          // to the same values that were just stored.
          val svc = SidebarOverlayService.instance ?: return@post
          svc.timerDurationMs = durationMs
          svc.timerSoundEnabled = soundEnabled
          svc.timerPickerRangeMin = lo
          svc.timerPickerRangeMax = hi
          // The selected picker value is clamped after the range fields change, so it stays inside
          // the new lo–hi window.
          svc.clampTimerPickerMinutes()
          // A running timer refreshes its notification. In setup mode with a dock view showing,
          // the picker column is redrawn. Otherwise nothing is redrawn.
          when {
              svc.timerRunning -> svc.refreshTimerNotification()
              svc.isTimerSetupMode() && svc.timerDockView != null -> svc.refreshTimerPickerScrollColumn()
          }
      }
  }

  @ReactMethod
  fun openScuttleRun(promise: Promise) {
      mainHandler.post {
          val ctx = reactApplicationContext
          // Missing overlay permission resolves false instead of rejecting. Only an exception from
          // opening the run rejects.
          if (!Settings.canDrawOverlays(ctx)) {
              promise.resolve(false)
              return@post
          }
          try {
              SidebarOverlayService.openScuttleRun(ctx)
              promise.resolve(true)
          } catch (e: Exception) {
              promise.reject("E_SCUTTLE_RUN", e.message, e)
          }
      }
  }

  @ReactMethod
  fun closeScuttleRun() {
      mainHandler.post {
          SidebarOverlayService.closeScuttleRun()
      }
  }

  @ReactMethod
  fun previewExpandedDock(durationMs: Int) {
      val ctx = reactApplicationContext
      mainHandler.post {
          val sp = ctx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
          // The preview runs only if the persisted service flag is true (default false) and
          // overlay permission is granted.
          if (!sp.getBoolean("sidebar_service_enabled", false) ||
              !Settings.canDrawOverlays(ctx)
          ) return@post
          // When no instance exists yet, the service is started and the preview is posted 450 ms
          // later, giving the new service time to create its instance before the preview call.
          if (SidebarOverlayService.instance == null) {
              SidebarOverlayService.start(ctx)
              mainHandler.postDelayed({ SidebarOverlayService.previewExpandedDock(durationMs) }, 450)
              return@post
          }
          SidebarOverlayService.previewExpandedDock(durationMs)
      }
  }

  @ReactMethod
  fun stopExpandedDockPreview() {
      // Posted like the other service calls, so it runs after any preview already queued on the
      // main thread.
      mainHandler.post { SidebarOverlayService.stopExpandedDockPreview() }
  }
}
