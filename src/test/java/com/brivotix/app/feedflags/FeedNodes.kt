package com.brivotix.app.feedflags

import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf

/** Test helper: window-tree nodes as an app's accessibility snapshot holds them, on a 1080x2400 screen. */
val screen = DisplayMetrics().apply { widthPixels = 1080; heightPixels = 2400; density = 1f }

fun node(bounds: Rect, text: String? = null, id: String? = null, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
  AccessibilityNodeInfo.obtain().apply {
    setBoundsInScreen(bounds)
    this.text = text
    viewIdResourceName = id
    children.forEach { shadowOf(this).addChild(it) }
  }
