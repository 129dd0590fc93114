/*
 * Runs a repeating animation of two glow images across the layer. In each cycle a yellow blob
 * sweeps in and fades, there is a pause, a maroon blob drifts, shrinks and fades, and then a
 * second pause follows. Blob sizes come from the layer size and each drawable's aspect ratio.
 * startLoop needs a non-zero size. When a cycle ends, it restarts the loop itself only while it is
 * still the current animator and the view is attached. stopLoop, which also runs on detach, clears
 * that state and hides both blobs.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R

/** Yellow and maroon glow blobs animated across the dock in a repeating cycle. */
class LucentDockGlowLayer(
  ctx: Context,
  private val dp: (Number) -> Int,
) : FrameLayout(ctx) {
  private val yellowView = ImageView(ctx).apply {
    setImageResource(R.drawable.lucent_glow_yellow)
    scaleType = ImageView.ScaleType.FIT_CENTER
    alpha = 0f
  }

  private val maroonView = ImageView(ctx).apply {
    setImageResource(R.drawable.lucent_glow_maroon)
    scaleType = ImageView.ScaleType.FIT_CENTER
    alpha = 0f
  }

  /**
   * Holds the running cycle; the end listener compares against it so that a stale or replaced
   * cycle does not restart the loop.
   */
  private var loopAnimator: Animator? = null
  private var yellowW = 0
  private var yellowH = 0
  private var maroonW = 0
  private var maroonH = 0

  init {
    tag = "lucent_glow_host"
    clipChildren = true
    clipToPadding = true
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    addView(yellowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    addView(maroonView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
  }

  override fun onDetachedFromWindow() {
    stopLoop()
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Setting the layout params inside layoutBlobSizes requests a new layout, so the blobs follow
    // size changes.
    if (w > 0 && h > 0) layoutBlobSizes(w, h)
  }

  fun startLoop() {
    // Does nothing before layout; the caller must call again once the layer has a size.
    if (width <= 0 || height <= 0) return
    // Cancels any running cycle first so two loops never animate the same views.
    stopLoop()
    val cw = width
    val ch = height
    layoutBlobSizes(cw, ch)

    // The layer counts as vertical when its height is more than 1.2 times its width; for example,
    // 40 x 200 is vertical because 200 > 48.
    val vertical = ch.toFloat() > cw.toFloat() * 1.2f
    val yellowStart: Pair<Float, Float>
    val yellowEnd: Pair<Float, Float>
    if (vertical) {
      yellowStart = Pair(
        -yellowW * 0.08f,
        ch * 0.06f - yellowH * 0.35f,
      )
      yellowEnd = Pair(
        cw * 0.92f + yellowW * 0.06f,
        ch * 0.58f - yellowH * 0.22f,
      )
    } else {
      yellowStart = Pair(
        cw * 0.06f,
        -yellowH * 0.92f,
      )
      yellowEnd = Pair(
        cw.toFloat() + yellowW * 0.12f,
        ch * 0.56f - yellowH * 0.42f,
      )
    }

    val maroonStart = Pair(
      -maroonW * 0.1f,
      ch.toFloat() - maroonH * 0.82f,
    )
    val maroonEnd = Pair(
      cw * 0.74f - maroonW * 0.48f,
      ch * 0.48f - maroonH * 0.5f,
    )

    // Places both blobs at their start points, invisible, before the cycle starts, so the first
    // frame does not jump.
    resetPositions(yellowStart.first, yellowStart.second, maroonStart.first, maroonStart.second)

    val yellowPhase = AnimatorSet().apply {
      playTogether(
        ObjectAnimator.ofFloat(yellowView, TRANSLATION_X, yellowStart.first, yellowEnd.first).apply {
          duration = 720L
          // Ease-in curve: the yellow sweep starts slowly and ends at full speed.
          interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
        },
        ObjectAnimator.ofFloat(yellowView, TRANSLATION_Y, yellowStart.second, yellowEnd.second).apply {
          duration = 720L
          interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
        },
        ObjectAnimator.ofPropertyValuesHolder(
          yellowView,
          PropertyValuesHolder.ofKeyframe(
            ALPHA,
            Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(0.1f, 1f),
            Keyframe.ofFloat(0.75f, 1f),
            Keyframe.ofFloat(1f, 0f),
          ),
        ).apply {
          duration = 720L
        },
      )
    }

    // Scale and alpha values are spread evenly over the 1150 ms, so alpha peaks between one third
    // and two thirds of the phase.
    val maroonPhase = AnimatorSet().apply {
      playTogether(
        ObjectAnimator.ofFloat(maroonView, TRANSLATION_X, maroonStart.first, maroonEnd.first).apply {
          duration = 1150L
        },
        ObjectAnimator.ofFloat(maroonView, TRANSLATION_Y, maroonStart.second, maroonEnd.second).apply {
          duration = 1150L
        },
        ObjectAnimator.ofFloat(
          maroonView,
          SCALE_X,
          1f,
          0.9f,
          0.78f,
        ).apply { duration = 1150L },
        ObjectAnimator.ofFloat(
          maroonView,
          SCALE_Y,
          1f,
          0.9f,
          0.78f,
        ).apply { duration = 1150L },
        ObjectAnimator.ofFloat(
          maroonView,
          ALPHA,
          0f,
          1f,
          1f,
          0f,
        ).apply {
          duration = 1150L
        },
      )
      // The interpolator set on the AnimatorSet overrides the interpolator of each child animator.
      interpolator = PathInterpolator(0.45f, 0.05f, 0.55f, 0.95f)
    }

    val pauseBeforeMaroon = ValueAnimator.ofFloat(0f, 1f).apply { duration = 280L }
    val pauseBeforeRestart = ValueAnimator.ofFloat(0f, 1f).apply { duration = 500L }

    val cycle = AnimatorSet().apply {
      // One cycle lasts 720 + 280 + 1150 + 500 = 2650 ms.
      playSequentially(yellowPhase, pauseBeforeMaroon, maroonPhase, pauseBeforeRestart)
    }
    cycle.addListener(
      object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          // Cancel also sends onAnimationEnd; stopLoop removes the listeners before cancelling, so
          // a cancelled cycle never restarts.
          if (loopAnimator === animation && isAttachedToWindow) {
            loopAnimator = null
            startLoop()
          }
        }
      },
    )
    cycle.start()
    loopAnimator = cycle
  }

  fun stopLoop() {
    loopAnimator?.removeAllListeners()
    loopAnimator?.cancel()
    loopAnimator = null
    yellowView.alpha = 0f
    maroonView.alpha = 0f
  }

  private fun layoutBlobSizes(cw: Int, ch: Int) {
    // The blob width exceeds the layer; for example, 40 x 200 gives 62 + 76 = 138 px.
    val blobW = (cw * 1.55f + ch * 0.38f).toInt().coerceAtLeast(1)
    yellowW = blobW
    yellowH = blobHeight(R.drawable.lucent_glow_yellow, blobW)
    maroonW = blobW
    maroonH = blobHeight(R.drawable.lucent_glow_maroon, blobW)

    yellowView.layoutParams = LayoutParams(yellowW, yellowH)
    maroonView.layoutParams = LayoutParams(maroonW, maroonH)
  }

  private fun blobHeight(drawableRes: Int, width: Int): Int {
    val drawable = context.getDrawable(drawableRes)
    // A missing drawable or a non-positive intrinsic size counts as 1, which avoids dividing by
    // zero.
    val iw = drawable?.intrinsicWidth?.takeIf { it > 0 } ?: 1
    val ih = drawable?.intrinsicHeight?.takeIf { it > 0 } ?: 1
    // Integer math keeps the drawable's aspect ratio; for example, a width of 138 with a 200 x 100
    // drawable gives 69.
    return (width * ih / iw).coerceAtLeast(1)
  }

  private fun resetPositions(yellowX: Float, yellowY: Float, maroonX: Float, maroonY: Float) {
    yellowView.translationX = yellowX
    yellowView.translationY = yellowY
    yellowView.alpha = 0f
    maroonView.translationX = maroonX
    maroonView.translationY = maroonY
    maroonView.scaleX = 1f
    maroonView.scaleY = 1f
    maroonView.alpha = 0f
  }
}
