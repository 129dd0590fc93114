package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import callback.ActionCallback
import com.brivotix.app.SidebarOverlayService

private val volumeSliderFillTapInterpolator = PathInterpolator(0.15f, 0.9f, 0.1f, 1.0f)

/** onAnimationUpdate：更新 [lp] 与填充层高度、圆角并切换填充条可见性。 */
private fun SidebarOverlayService.onVolumeMixerFillTick(
    view: View,
    animator: ValueAnimator,
    lp: FrameLayout.LayoutParams,
    fillCornerPx: Float,
    anim: ValueAnimator,
) {
    if (volumeSliderClosing || volumeSliderView == null || !view.isAttachedToWindow) {
        animator.cancel()
        return
    }
    val animated = (anim.animatedValue as Int).coerceAtLeast(0)
    lp.height = animated
    view.layoutParams = lp
    applyVolumeFillCornerRadii(view, animated, fillCornerPx)
    applyVolumeFillBarVisibility(view, animated)
}

/** 将填充层高度过渡到 [targetH]；与当前高度相差不超过 1px 时直接设置。 */
internal fun SidebarOverlayService.animateVolumeSliderFill(
    fillView: View,
    lp: FrameLayout.LayoutParams,
    targetH: Int,
    trackH: Int,
    fillCornerPx: Float,
    animate: Boolean = true,
    durationMs: Long = 80L,
    trackStack: FrameLayout? = null,
    expandT: Float = volumeSliderCurrentExpandProgress(),
) {
    // LayoutParams uses negative constants for MATCH_PARENT (-1) and WRAP_CONTENT (-2), so any
    // negative height counts as 0 here.
    val currentH = lp.height.coerceAtLeast(0)
    // A step of at most 1px is applied directly with no animator: current 40, target 41 sets 41 at
    // once.
    if (currentH == targetH || Math.abs(currentH - targetH) <= 1) {
        applyVolumeFillCornerRadii(fillView, targetH, fillCornerPx)
        lp.height = targetH
        fillView.layoutParams = lp
        applyVolumeFillBarVisibility(fillView, targetH)
        trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, targetH) }
        return
    }

    // Only one fill animator may drive lp.height; the old one is cancelled before a new one starts
    // or the height is set directly.
    volumeSliderFillAnimator?.cancel()
    if (animate) {
        // During a repeat the steps arrive back to back, so each uses a short linear 90ms run to
        // chain evenly; single taps use the eased curve.
        val isRepeatAnim = volumeSliderRepeatActive
        val anim = ValueAnimator.ofInt(currentH, targetH).apply {
            duration = if (isRepeatAnim) 90L else durationMs
            interpolator = if (isRepeatAnim) {
                LinearInterpolator()
            } else {
                volumeSliderFillTapInterpolator
            }
        }
        anim.addUpdateListener {
            onVolumeSliderFillTick(fillView, anim, lp, fillCornerPx, trackStack, expandT, it)
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reads lp.height rather than targetH because ValueAnimator also calls
                // onAnimationEnd after cancel(), so the icon host and bar visibility follow the
                // height the animation actually reached.
                val h = lp.height.coerceAtLeast(0)
                trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, h) }
                applyVolumeFillBarVisibility(fillView, h)
            }
        })
        anim.start()
        volumeSliderFillAnimator = anim
    } else {
        lp.height = targetH
        fillView.layoutParams = lp
        applyVolumeFillCornerRadii(fillView, targetH, fillCornerPx)
        trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, targetH) }
    }
}

/** 填充动画逐帧更新；高度降到 0 时同步 [trackStack] 内的媒体图标。 */
private fun SidebarOverlayService.onVolumeSliderFillTick(
    view: View,
    animator: ValueAnimator,
    lp: FrameLayout.LayoutParams,
    fillCornerPx: Float,
    trackStack: FrameLayout?,
    expandT: Float,
    anim: ValueAnimator,
) {
    // Stops the fill if the window is closing, gone or detached; the cancel then reaches the end
    // listener, which applies the last height.
    if (volumeSliderClosing || volumeSliderView == null || !view.isAttachedToWindow) {
        animator.cancel()
        return
    }
    val animated = (anim.animatedValue as Int).coerceAtLeast(0)
    lp.height = animated
    view.layoutParams = lp
    applyVolumeFillCornerRadii(view, animated, fillCornerPx)
    // The media icon host is synced mid-run only when the fill reaches 0; other heights are synced
    // when the run ends.
    if (animated > 0) {
        applyVolumeFillBarVisibility(view, animated)
    } else {
        trackStack?.let { syncVolumeSliderMediaIconHost(it, view as FrameLayout, expandT, 0) }
        applyVolumeFillBarVisibility(view, 0)
    }
}

/** 弹入音量窗；已播放过弹入时仅复位动画层，尚未测量时推迟到绘制前。 */
private fun SidebarOverlayService.animateVolumeSliderWindowIn(pill: View) {
    val animLayer = volumeSliderAnimLayer() ?: return
    // Pop-in already played on this attached pill, so the layer is only reset to rest and queued
    // key actions are flushed, with no replay.
    if (volumeSliderPopInPlayed && volumeSliderView === pill && pill.isAttachedToWindow) {
        pill.alpha = 1f
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        animLayer.translationX = 0f
        animLayer.translationY = 0f
        animLayer.alpha = 1f
        flushVolumeSliderKeyActions()
        return
    }
    // Every animation that could move the layer or fill is stopped first, so none of them
    // overwrites the new start values.
    volumeSliderOutAnimator?.cancel()
    volumeSliderInAnimator?.cancel()
    cancelVolumeSliderInReady()
    animLayer.animate().cancel()
    pill.animate().cancel()
    volumeSliderFillAnimator?.cancel()
    // Clipping is turned off on pill, layer and content so scaled or slid children can draw past
    // their parents' bounds.
    if (pill is ViewGroup) {
        pill.clipChildren = false
        pill.clipToPadding = false
    }
    animLayer.clipChildren = false
    animLayer.clipToPadding = false
    volumeSliderContentView?.let { content ->
        if (content is FrameLayout) {
            content.clipChildren = false
            content.clipToPadding = false
        }
    }
    volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.apply {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
    }
    when {
        // Zero size means the layer is not measured yet, so the start waits for the next pre-draw.
        animLayer.width > 0 && animLayer.height > 0 ->
            startVolumeSliderInAnimation(animLayer, pill)
        else -> {
            val vto = animLayer.viewTreeObserver
            val layout = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself so the pop-in starts once; returning true lets
                    // that frame draw.
                    animLayer.viewTreeObserver.removeOnPreDrawListener(this)
                    startVolumeSliderInAnimation(animLayer, pill)
                    return true
                }
            }
            vto.addOnPreDrawListener(layout)
        }
    }
}

private fun SidebarOverlayService.startVolumeSliderInAnimation(
    animLayer: FrameLayout,
    pill: View,
) {
    // Falls back to the computed window size if the layer still reports 0.
    val w = if (animLayer.width > 0) animLayer.width else volumeSliderWindowWidthPx(0f)
    val h = if (animLayer.height > 0) animLayer.height else volumeSliderWindowHeightPx()
    promoteVolumeSliderHardwareLayer(animLayer)
    pill.alpha = 1f
    animLayer.translationY = 0f
    volumeSliderInAnimating = true
    updateVolumeSlider(animate = false)
    flushVolumeSliderKeyActions()

    if (!volumeSliderMinimalStyle) {
        // 经典样式：从滑条所在一侧平移滑入。
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        val animW = w
        // The pivot sits on the edge the slider is docked to.
        animLayer.pivotX = if (volumeSliderRight) animW.toFloat() else 0f
        animLayer.pivotY = h / 2f
        val slideOffsetPx = volumeSliderClassicSlideOffsetPx(animW)
        animLayer.translationX = slideOffsetPx
        animLayer.alpha = 1f

        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 180L
            interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
        }
        anim.addUpdateListener { a ->
            animLayer.translationX = (1f - (a.animatedValue as Float).coerceIn(0f, 1f)) * slideOffsetPx
            animLayer.alpha = 1f
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                volumeSliderInAnimating = false
                volumeSliderInAnimator = null
                volumeSliderPopInPlayed = true
                demoteVolumeSliderHardwareLayer(animLayer)
                animLayer.scaleX = 1f
                animLayer.scaleY = 1f
                animLayer.translationX = 0f
                animLayer.translationY = 0f
                animLayer.alpha = 1f
                applyVolumeSliderTouchableRegion()
                // Refresh and auto-hide only if this pill is still the shown one and no touch is
                // active; auto-hide also waits while a repeat runs.
                if (volumeSliderView === pill && !volumeSliderTouchActive) {
                    updateVolumeSlider(animate = false)
                }
                if (volumeSliderView === pill && !volumeSliderTouchActive && !volumeSliderRepeatActive) {
                    scheduleVolumeSliderAutoHide()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                volumeSliderInAnimating = false
                volumeSliderInAnimator = null
                demoteVolumeSliderHardwareLayer(animLayer)
                animLayer.scaleX = 1f
                animLayer.scaleY = 1f
                animLayer.translationX = 0f
                animLayer.translationY = 0f
                animLayer.alpha = 1f
                applyVolumeSliderTouchableRegion()
            }
        })
        anim.start()
        volumeSliderInAnimator = anim
        // The touchable region is set at start and again on end or cancel, as the layer moves.
        applyVolumeSliderTouchableRegion()
        return
    }

    // 极简样式：绕 pivot 由 0.7 缩放到 1。
    val (originX, originY) = volumeSliderInAnimationPivot(w, h)
    animLayer.pivotX = originX
    animLayer.pivotY = originY
    animLayer.translationX = 0f
    animLayer.scaleX = 0.7f
    animLayer.scaleY = 0.7f
    animLayer.alpha = 1f
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 180L
        interpolator = LinearInterpolator()
    }
    anim.addUpdateListener { a ->
        val scale = volumeSliderInEaseProgress(a.animatedFraction) * 0.3f + 0.7f
        animLayer.scaleX = scale
        animLayer.scaleY = scale
    }
    anim.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            volumeSliderInAnimating = false
            volumeSliderInAnimator = null
            volumeSliderPopInPlayed = true
            demoteVolumeSliderHardwareLayer(animLayer)
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            animLayer.translationX = 0f
            animLayer.translationY = 0f
            if (volumeSliderView === pill && !volumeSliderTouchActive) updateVolumeSlider(animate = false)
            if (volumeSliderView === pill && !volumeSliderTouchActive && !volumeSliderRepeatActive) {
                scheduleVolumeSliderAutoHide()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            volumeSliderInAnimating = false
            volumeSliderInAnimator = null
            demoteVolumeSliderHardwareLayer(animLayer)
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            animLayer.translationX = 0f
            animLayer.translationY = 0f
        }
    })
    anim.start()
    volumeSliderInAnimator = anim
}

/** 收起音量窗；没有动画层时直接回调 [onComplete]。 */
private fun SidebarOverlayService.animateVolumeSliderWindowOut(
    pill: View,
    onComplete: ActionCallback,
) {
    // With no animation layer, onComplete still runs at once, so the close sequence is never left
    // waiting.
    val animLayer = volumeSliderAnimLayer() ?: run {
        onComplete.invoke()
        return
    }
    volumeSliderOutAnimator?.cancel()
    volumeSliderInAnimator?.cancel()
    cancelVolumeSliderInReady()
    animLayer.animate().cancel()
    pill.animate().cancel()
    volumeSliderFillAnimator?.cancel()
    volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.animate()?.cancel()
    // An unmeasured layer has no size to animate from, so the start is posted until after layout.
    if (animLayer.width <= 0 || animLayer.height <= 0) {
        animLayer.post { startVolumeSliderOutAnimation(animLayer, pill, onComplete) }
    } else {
        startVolumeSliderOutAnimation(animLayer, pill, onComplete)
    }
}
