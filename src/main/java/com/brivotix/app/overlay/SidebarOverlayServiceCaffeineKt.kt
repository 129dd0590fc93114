/*
 * Draws a small round dot in the top-end corner of the screen while caffeineEnabled is true, and
 * removes it otherwise. Every add, remove and relayout is posted to mainHandler, so callers may
 * use these from any thread, and caffeineStatusDotView is only read or written inside those posted
 * blocks. caffeineStatusDotLayoutParams sizes and places the dot's window, centering it vertically
 * within the status bar height.
 */
package com.brivotix.app.overlay

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.brivotix.app.SidebarOverlayService

/**
 * Caffeine on the running service: the status dot shows, and the overlay window keeps the screen
 * on (activeOverlayWindowFlags adds FLAG_KEEP_SCREEN_ON while caffeineEnabled).
 */
var SidebarOverlayService.Companion.isCaffeineEnabled: Boolean
    get() = instance?.caffeineEnabled == true
    set(on) {
        val svc = instance ?: return
        svc.caffeineEnabled = on
        svc.updateCaffeineStatusDot()
        svc.mainHandler.post { svc.updateOverlayWindowWidth() }
    }

/**
 * Picks show or hide from caffeineEnabled; calling it repeatedly does no harm, since show reuses
 * an existing dot and hide returns early when there is none.
 */
fun SidebarOverlayService.updateCaffeineStatusDot() {
    if (caffeineEnabled) {
        showCaffeineStatusDot()
    } else {
        hideCaffeineStatusDot()
    }
}

fun SidebarOverlayService.showCaffeineStatusDot() {
    mainHandler.post(
        {
            // An existing dot is only laid out again, so repeated shows never add a second window.
            if (caffeineStatusDotView != null) {
                repositionCaffeineStatusDotIfShowing()
                return@post
            }
            // The resolved WindowManager is cached in windowManager so hide later removes the view
            // through the same manager.
            val wm = windowManager ?: getSystemService(WindowManager::class.java) ?: return@post
            windowManager = wm
            val sizePx = dp(CAFFEINE_DOT_SIZE_DP)
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(CAFFEINE_DOT_COLOR))
                }
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            }
            // If addView throws, the field stays null, so a later show starts over.
            try {
                wm.addView(dot, caffeineStatusDotLayoutParams(sizePx))
                caffeineStatusDotView = dot
            } catch (_: Exception) {
                caffeineStatusDotView = null
            }
        },
    )
}

fun SidebarOverlayService.hideCaffeineStatusDot() {
    mainHandler.post(
        {
            val dot = caffeineStatusDotView ?: return@post
            try {
                windowManager?.removeView(dot)
            } catch (_: Exception) {
            }
            // Cleared even when removeView failed, so the next show builds a fresh dot.
            caffeineStatusDotView = null
        },
    )
}

fun SidebarOverlayService.repositionCaffeineStatusDotIfShowing() {
    mainHandler.post(
        {
            val dot = caffeineStatusDotView ?: return@post
            val wm = windowManager ?: getSystemService(WindowManager::class.java) ?: return@post
            val sizePx = dp(CAFFEINE_DOT_SIZE_DP)
            try {
                wm.updateViewLayout(dot, caffeineStatusDotLayoutParams(sizePx))
            } catch (_: Exception) {
                // Re-create the dot if the existing window can no longer be updated.
                hideCaffeineStatusDot()
                // Both calls post, so the queued removal runs before the re-add, and show then
                // finds the field null.
                if (caffeineEnabled) showCaffeineStatusDot()
            }
        },
    )
}

private fun SidebarOverlayService.caffeineStatusDotLayoutParams(sizePx: Int): WindowManager.LayoutParams {
    val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
    }
    // The height is floored at the dot size. For example, with a 24dp status bar at density 2,
    // statusH is 48 and sizePx is 16, so y = (48 - 16) / 2 = 16 plus the 4px nudge, giving 20px.
    val statusH = statusBarHeightPx().coerceAtLeast(sizePx)
    return WindowManager.LayoutParams(
        sizePx,
        sizePx,
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // With END gravity, x counts inward from the end edge, so the dot sits 12dp in from that
        // side.
        gravity = Gravity.END or Gravity.TOP
        x = dp(CAFFEINE_DOT_END_INSET_DP)
        // Vertically center the dot within the status bar area.
        y = ((statusH - sizePx) / 2f).toInt().coerceAtLeast(0) + dp(CAFFEINE_DOT_TOP_NUDGE_DP)
        // On API 28 and later, short-edges cutout mode lets the window extend into a cutout area,
        // so the dot can sit in the status bar beside a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/**
 * Looks up the platform status_bar_height dimension by name, and uses 24dp when the identifier is
 * missing or the lookup throws.
 */
fun SidebarOverlayService.statusBarHeightPx(): Int {
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resId > 0) {
        return try {
            resources.getDimensionPixelSize(resId)
        } catch (_: Exception) {
            dp(24)
        }
    }
    return dp(24)
}

private const val CAFFEINE_DOT_COLOR = "#E63946"

private const val CAFFEINE_DOT_SIZE_DP = 8

private const val CAFFEINE_DOT_END_INSET_DP = 12

private const val CAFFEINE_DOT_TOP_NUDGE_DP = 2
