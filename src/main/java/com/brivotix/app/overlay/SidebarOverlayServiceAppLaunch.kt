/*
 * Launches another installed app from the sidebar overlay, as a floating window where the device
 * allows it and fullscreen otherwise. launchExternalApp calls performExternalAppLaunch, which
 * resolves the launch intent and then tries up to three strategies in order: the
 * manufacturer-specific popup mode, standard freeform with centred portrait bounds, and a plain
 * fullscreen start. Every floating attempt uses source bounds taken from the tapped view or from a
 * default touch square, plus an options bundle that carries a windowing-mode hint. A successful
 * launch queues launchLibraryCollapseRunnable on mainHandler to collapse the dock. A failed launch
 * instead clears the service's newAppLibraryLaunchInFlight and pendingLaunchLibraryCollapse flags.
 */
package com.brivotix.app.overlay

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService

private const val TAG = "SidePlusAppLaunch"

private const val WINDOWING_MODE_FREEFORM = 5
// Windowing mode used for Nothing OS popup launches
private const val WINDOWING_MODE_NOTHING_POPUP = 102

private fun defaultSourceBounds(context: Context): Rect {
    val dm = context.resources.getDisplayMetrics()
    // ~48dp square centered vertically; at the right edge in landscape, the left edge otherwise.
    val touch = (48f * context.resources.getDisplayMetrics().density).toInt().coerceAtLeast(1)
    val right = dm.widthPixels
    val left = if (dm.widthPixels > dm.heightPixels) right - touch else 0
    val top = dm.heightPixels / 2 - touch / 2
    val bottom = dm.heightPixels / 2 + touch / 2
    return Rect(left, top, left + touch, bottom)
}

/**
 * Builds ActivityOptions with optional launch bounds. From Android P onward it also writes the
 * windowing mode under both key spellings and repeats the bounds as a raw extra. When toBundle
 * returns null, these hints go into a fresh Bundle instead.
 */
private fun floatingActivityOptionsBundle(
    mode: Int,
    launchBounds: Rect? = null
): Bundle {
    val options = ActivityOptions.makeBasic()
    launchBounds?.let {
        options.setLaunchBounds(it)
    }
    val bundle = options.toBundle() ?: Bundle()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        bundle.putInt("android.activity.windowingMode", mode)
        bundle.putInt("android:activity.windowingMode", mode)
        launchBounds?.let {
            bundle.putParcelable("android:activity.launchBounds", it)
        }
    }
    return bundle
}

/**
 * Global screen rect of the view, used as [Intent.setSourceBounds] geometry.
 * Uses [View.getGlobalVisibleRect] first, then the on-screen origin with the view's size.
 */
private fun globalVisibleBounds(view: View): Rect {
    val r = Rect()
    view.getGlobalVisibleRect(r)
    // A view that is off screen or fully clipped yields an empty visible rect, so that case falls
    // through to the on-screen origin.
    if (r.width() > 0 && r.height() > 0) {
        return r
    }
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    // Width and height are clamped to at least 1 so the rect is never empty, even for a view that
    // has not been laid out yet.
    val w = view.width.coerceAtLeast(1)
    val h = view.height.coerceAtLeast(1)
    val left = loc[0]
    val top = loc[1]
    return Rect(left, top, left + w, top + h)
}

private fun isFreeformEnabled(context: Context): Boolean {
    // The result is true if any one of the three global settings is non-zero. A missing setting
    // reads as 0, and any exception counts as disabled.
    return try {
        Settings.Global.getInt(context.contentResolver, "freeform_window_management", 0) != 0 ||
        Settings.Global.getInt(context.contentResolver, "enable_freeform_support", 0) != 0 ||
        Settings.Global.getInt(context.contentResolver, "force_resizable_activities", 0) != 0
    } catch (_: Exception) {
        false
    }
}

private fun isNothingOs(): Boolean {
    return Build.MANUFACTURER.equals("Nothing", ignoreCase = true)
}

fun SidebarOverlayService.launchExternalApp(
    packageName: String,
    anchorView: View? = null,
    fullscreen: Boolean? = null
) {
    // The flags are reset only on failure, so a failed launch leaves no collapse pending. On
    // success those flags stay as they are for runLaunchLibraryCollapseIfReady.
    val launched = performExternalAppLaunch(packageName, anchorView, fullscreen)
    if (!launched) {
        newAppLibraryLaunchInFlight = false
        pendingLaunchLibraryCollapse = false
        return
    }
    scheduleDockCollapseAfterExternalAppLaunch()
}

private fun SidebarOverlayService.performExternalAppLaunch(
    packageName: String,
    anchorView: View?,
    fullscreen: Boolean?
): Boolean {
    // An explicit fullscreen argument overrides the per-package preference.
    val effectiveFullscreen = fullscreen ?: appLaunchFullscreenForPackage(packageName)
    val launchIntent = try {
        packageManager.getLaunchIntentForPackage(packageName)
    } catch (_: Exception) {
        null
    } ?: return false

    // Starts from the accessibility service when its instance exists, and from this overlay
    // service otherwise.
    val launchContext = SidePlusAccessibilityService.instance ?: this

    if (effectiveFullscreen) {
        return try {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchContext.startActivity(launchIntent)
            true
        } catch (_: Exception) {
            false
        }
    }

    val sourceBounds = anchorView?.let { globalVisibleBounds(it) } ?: defaultSourceBounds(launchContext)

    // 1. Nothing OS (highest priority)
    if (isNothingOs()) {
        // Each attempt gets its own Intent copy, so flags and extras set by a failed attempt do
        // not carry into the next attempt or the fullscreen fallback.
        if (tryLaunchNothingPopup(launchContext, Intent(launchIntent), sourceBounds)) {
            return true
        }
    }

    // 2. Standard freeform
    if (tryLaunchFreeform(launchContext, Intent(launchIntent), sourceBounds)) {
        return true
    }

    // 3. Fallback
    Log.w(TAG, "Floating launch unavailable for ${launchIntent.`package`}; falling back to fullscreen")
    return try {
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchContext.startActivity(launchIntent)
        true
    } catch (_: Exception) {
        false
    }
}

private fun portraitFloatingLaunchBounds(context: Context): Rect {
    val dm = context.resources.getDisplayMetrics()
    val sw = dm.widthPixels
    val sh = dm.heightPixels
    // The window is 85% of the screen height with a 9:16 width, capped at 85% of the screen width
    // and centred. On 1080x2400 the height is 2040 and the width would be 1147; it is capped to
    // 918, giving Rect(81, 180, 999, 2220). When the cap applies, the height is not reduced.
    var targetH = (sh * 0.85f).toInt()
    var targetW = targetH * 9 / 16
    val maxW = (sw * 0.85f).toInt()
    if (targetW > maxW) targetW = maxW
    val left = (sw - targetW) / 2
    val top = (sh - targetH) / 2
    return Rect(left, top, left + targetW, top + targetH)
}

fun SidebarOverlayService.runLaunchLibraryCollapseIfReady() {
    // If the dock is no longer expanded there is nothing to collapse, so both launch flags are
    // cleared.
    if (!expanded) {
        pendingLaunchLibraryCollapse = false
        newAppLibraryLaunchInFlight = false
        return
    }
    if (expandedTransitioning) {
        // While the expand or collapse transition runs, this re-posts the runnable every 32 ms
        // until the transition ends.
        mainHandler.postDelayed(launchLibraryCollapseRunnable, 32L)
        return
    }
    pendingLaunchLibraryCollapse = true
    collapseDockAfterExternalAppLaunch()
}

fun SidebarOverlayService.scheduleDockCollapseAfterExternalAppLaunch() {
    // Removing the runnable first leaves at most one queued copy of it from repeated launches.
    mainHandler.removeCallbacks(launchLibraryCollapseRunnable)
    mainHandler.post(launchLibraryCollapseRunnable)
}

private fun tryLaunchFreeform(context: Context, intent: Intent, sourceBounds: Rect): Boolean {
    // On the matching manufacturer, freeform is tried even when none of the freeform settings is
    // on.
    if (!isNothingOs() && !isFreeformEnabled(context)) return false
    return try {
        intent.setSourceBounds(sourceBounds)
        // addFlags keeps the flags already on the launch intent and adds the new-task and
        // multiple-task flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        // Windowing mode hints
        intent.putExtra("android.intent.extra.WINDOWING_MODE", WINDOWING_MODE_FREEFORM)
        intent.putExtra("android.intent.extra.LAUNCH_WINDOWING_MODE", WINDOWING_MODE_FREEFORM)
        val bounds = portraitFloatingLaunchBounds(context)
        context.startActivity(intent, floatingActivityOptionsBundle(WINDOWING_MODE_FREEFORM, bounds))
        Log.d(TAG, "Launched freeform for ${intent.`package`} bounds=$bounds")
        true
    } catch (e: Exception) {
        Log.e(TAG, "Freeform launch failed: ${e.message}")
        false
    }
}

private fun tryLaunchNothingPopup(context: Context, intent: Intent, sourceBounds: Rect): Boolean {
    return try {
        intent.setSourceBounds(sourceBounds)
        // Assigning flags replaces every flag from the launch intent with exactly these three. No
        // launch bounds are passed, so only the source bounds describe the geometry.
        intent.flags = (
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        )
        context.startActivity(intent, floatingActivityOptionsBundle(WINDOWING_MODE_NOTHING_POPUP))
        Log.d(TAG, "Launched Nothing popup (102) for ${intent.`package`} from $sourceBounds")
        true
    } catch (e: Exception) {
        Log.e(TAG, "Nothing popup launch failed: ${e.message}")
        false
    }
}
