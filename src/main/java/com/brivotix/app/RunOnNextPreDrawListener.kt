/*
 * One-shot pre-draw hook that runs the given callback once, just before the view's next frame, and
 * then lets that frame draw.
 */
package com.brivotix.app

import android.view.View
import android.view.ViewTreeObserver
import callback.ActionCallback

internal class RunOnNextPreDrawListener(
    private val root: View,
    private val block: ActionCallback
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        root.viewTreeObserver.removeOnPreDrawListener(this)
        block()
        return true
    }
}
