/*
 * Returns true from onDown so the detector treats each gesture as handled from its first event.
 */
package com.brivotix.app

import android.view.GestureDetector
import android.view.MotionEvent

internal class DockGestureListener : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
}
