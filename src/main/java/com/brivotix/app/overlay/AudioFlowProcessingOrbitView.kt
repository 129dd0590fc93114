/*
 * Builds a 50dp busy indicator: a 12dp centered logo with a full-size ring layer on top, holding
 * eight white dots spaced evenly on a 14dp radius. prepareForEnter hides and shrinks everything,
 * and playEnterAnimation then fades and grows it in. After 260ms, playEnterAnimation starts an
 * endless ring rotation and logo pulse. stopSpinning and stopLogoPulse end those loops and restore
 * neutral transforms, and resetVisualState cancels all motion and shows every part at full size.
 * The only shared timing state is the pending post-entry callback, which stopSpinning removes.
 */
package com.brivotix.app.overlay

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import kotlin.math.cos
import kotlin.math.sin

class AudioFlowProcessingOrbitView(context: Context) : FrameLayout(context) {
    private val orbitRing = FrameLayout(context)
    private val logoView = ImageView(context).apply {
        setImageResource(R.drawable.ic_quivox_center)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "Processing"
    }
    /**
     * Filled in angle order, starting at angle 0 and stepping by 45 degrees, in init;
     * playEnterAnimation uses this index to stagger the dots.
     */
    val dots = ArrayList<View>(8)
    private var spinAnimator: ObjectAnimator? = null
    private var logoPulseAnimator: ObjectAnimator? = null
    /**
     * Keeps the delayed post-entry Runnable so that stopSpinning can remove it before it fires; it
     * is null when nothing is pending.
     */
    private var enterEndAction: Runnable? = null

    init {
        val container = dp(50)
        layoutParams = LayoutParams(container, container, Gravity.CENTER)
        clipChildren = true
        clipToPadding = true

        val logoSize = dp(12)
        logoView.layoutParams = LayoutParams(logoSize, logoSize, Gravity.CENTER)
        addView(logoView)

        // The ring fills the container, so its rotation pivots on the container center, which is
        // also the center of the dot circle; turning the ring therefore moves the dots around the
        // logo. It is added after the logo, so the dots draw above it.
        orbitRing.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(orbitRing)

        val dotSize = dp(3)
        val radius = dp(14).toFloat()
        val center = container / 2f
        repeat(8) { index ->
            val dot = View(context).apply {
                layoutParams = LayoutParams(dotSize, dotSize)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                }
                // At density 1, index 0 gives angle 0, so x = 25 + 14 - 1.5 = 37.5 and y = 23.5.
                // Index 2 gives π/2, which places the dot below center because y grows downward.
                // Subtracting half the dot size centers each dot on its point.
                val angle = ((Math.PI * 2.0 * index) / 8.0).toFloat()
                x = center + (radius * cos(angle)) - (dotSize / 2f)
                y = center + (radius * sin(angle)) - (dotSize / 2f)
            }
            dots.add(dot)
            orbitRing.addView(dot)
        }
    }

    /**
     * The result is truncated toward zero, so 3dp at density 1.5 becomes 4px, not 4.5px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Expects prepareForEnter to run first; otherwise every target value is already 1 and nothing
     * visibly changes.
     */
    fun playEnterAnimation(onComplete: (() -> Unit)? = null) {
        // The orbit itself and its logo fade and grow in together.
        listOf(this, logoView).forEach { view ->
            view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(260L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
        // Dot i waits 80 + 28·i ms before starting, so the dots appear one after another around
        // the ring.
        dots.forEachIndexed { index, dot ->
            dot.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(80L + index * 28L)
                .setDuration(220L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
        // This fires at 260ms, when the logo finishes. The last dot starts at 80 + 7 * 28 = 276ms
        // and ends at 496ms, so it is still fading in when onComplete runs. stopSpinning drops it
        // while it is pending.
        enterEndAction = Runnable {
            // Cleared first so that a later stopSpinning does not try to remove a callback that
            // has already run.
            enterEndAction = null
            startSpinning()
            startLogoPulse()
            onComplete?.invoke()
        }.also { postDelayed(it, 260L) }
    }

    /**
     * Cancels in-flight property animations so they cannot overwrite the hidden starting values.
     * It does not stop the spin or pulse animators, or the pending end action.
     */
    fun prepareForEnter() {
        animate().cancel()
        logoView.animate().cancel()
        dots.forEach { it.animate().cancel() }
        alpha = 0f
        scaleX = 0.5f
        scaleY = 0.5f
        orbitRing.rotation = 0f
        logoView.alpha = 0f
        logoView.scaleX = 0.7f
        logoView.scaleY = 0.7f
        dots.forEach { dot ->
            dot.alpha = 0f
            dot.scaleX = 0.2f
            dot.scaleY = 0.2f
        }
    }

    /**
     * Unlike prepareForEnter, this also ends both loops and drops any pending post-entry callback
     * through stopSpinning.
     */
    fun resetVisualState() {
        animate().cancel()
        logoView.animate().cancel()
        dots.forEach { it.animate().cancel() }
        stopSpinning()
        stopLogoPulse()
        alpha = 1f
        scaleX = 1f
        scaleY = 1f
        logoView.alpha = 1f
        logoView.scaleX = 1f
        logoView.scaleY = 1f
        dots.forEach { dot ->
            dot.alpha = 1f
            dot.scaleX = 1f
            dot.scaleY = 1f
        }
    }

    /**
     * Repeated calls return early, so animators do not stack. Going from 0 to 360 with linear
     * timing loops seamlessly, because 360° and 0° are the same orientation.
     */
    fun startSpinning() {
        if (spinAnimator?.isRunning == true) return
        spinAnimator = ObjectAnimator.ofFloat(orbitRing, ROTATION, 0f, 360f).apply {
            duration = 2600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * REVERSE turns each repeat into a swing back down, so the scale goes 1 → 1.07 → 1 every
     * 2600ms.
     */
    fun startLogoPulse() {
        if (logoPulseAnimator?.isRunning == true) return
        logoPulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            logoView,
            android.animation.PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.07f),
            android.animation.PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.07f)
        ).apply {
            duration = 1300L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    fun stopSpinning() {
        // Removing the pending runnable means a stop during entry prevents the later spin, pulse
        // and onComplete call.
        enterEndAction?.let { removeCallbacks(it) }
        enterEndAction = null
        spinAnimator?.cancel()
        spinAnimator = null
        orbitRing.rotation = 0f
    }

    fun stopLogoPulse() {
        // Cancel leaves the scale wherever it was mid-pulse, so it is set back to 1 explicitly.
        logoPulseAnimator?.cancel()
        logoPulseAnimator = null
        logoView.scaleX = 1f
        logoView.scaleY = 1f
    }
}
