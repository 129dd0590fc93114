/*
 * A single update listener that forwards each animation frame to one of two callbacks, chosen by
 * which constructor built it. Mode 0 passes the r_2 reference and TextView to
 * onCounterResetAnimationUpdate; mode 1 passes the View and ObjectAnimator to the service's
 * onExpandInSlideUpdate. subject and payload are stored as Any and cast back on each frame, so
 * they must match the mode.
 */
package com.brivotix.app.overlay

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView
import com.brivotix.app.SidebarOverlayService

class OverlayAnimationListener : ValueAnimator.AnimatorUpdateListener {
    val mode: Int
    val service: SidebarOverlayService
    val subject: Any
    val payload: Any

    constructor(resetRef: kotlin.jvm.internal.r_2, svc: SidebarOverlayService, resetTv: TextView) {
        mode = 0
        service = svc
        subject = resetRef
        payload = resetTv
    }

    constructor(svc: SidebarOverlayService, contentLp: View, expandAnimator: ObjectAnimator) {
        mode = 1
        service = svc
        subject = contentLp
        payload = expandAnimator
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Any mode other than 0 takes the expand path.
        when (mode) {
            0 -> onCounterResetAnimationUpdate(
                subject as kotlin.jvm.internal.r_2,
                service,
                payload as TextView,
                animation
            )
            else -> service.onExpandInSlideUpdate(
                subject as View,
                payload as ObjectAnimator,
                animation
            )
        }
    }
}
