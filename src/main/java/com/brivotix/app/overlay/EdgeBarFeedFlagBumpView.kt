/*
 * Builds an edge tab: a dark rounded shape filling the view, with an 18dp white-tinted icon
 * centred on top of it. BumpShapeView rounds only the two corners away from the docked edge, so
 * setDockRight must follow any change of side. setFlagType maps a FeedFlagType to a drawable, and
 * null clears the icon. crossfadeToIcon swaps the icon through a fade out and a fade in, and shake
 * wiggles the whole tab horizontally.
 */
package com.brivotix.app.overlay

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.feedflags.FeedFlagType

/** Bump del borde que muestra el ícono de la flag del feed. */
class EdgeBarFeedFlagBumpView(context: Context) : FrameLayout(context) {

    class BumpShapeView(context: Context) : View(context) {

        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1A1A1A.toInt()
        }
        private val rect = RectF()
        private val path = Path()
        /**
         * Defaults to a right dock. A change only shows after invalidate, which setDockRight
         * issues.
         */
        var dockRight: Boolean = true

        private fun dp(v: Int): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)

        override fun onDraw(canvas: Canvas) {
            if (width <= 0 || height <= 0) return
            // The 10dp corner radius is recomputed on each draw, so it follows density.
            val outer = dp(10)
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            path.reset()
            if (dockRight) {
                // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs. Here the
                // left pair is rounded, away from the right edge.
                path.addRoundRect(
                    rect,
                    floatArrayOf(outer, outer, 0f, 0f, 0f, 0f, outer, outer),
                    Path.Direction.CW,
                )
            } else {
                // Mirror case: the top-right and bottom-right corners are rounded for a left dock.
                path.addRoundRect(
                    rect,
                    floatArrayOf(0f, 0f, outer, outer, outer, outer, 0f, 0f),
                    Path.Direction.CW,
                )
            }
            canvas.drawPath(path, fill)
        }
    }

    private val bumpView = BumpShapeView(context)
    private val iconView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    init {
        clipChildren = false
        clipToPadding = false
        // Added first, so the shape is drawn beneath the icon.
        addView(bumpView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val iconSize = dp(18)
        addView(
            iconView,
            LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER },
        )
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setDockRight(right: Boolean) {
        bumpView.dockRight = right
        bumpView.invalidate()
    }

    fun setIconRes(resId: Int) {
        iconView.setImageResource(resId)
        // The tint makes the icon white whatever colors the drawable has. The icon's alpha is left
        // as it is.
        iconView.setColorFilter(context.getColor(android.R.color.white))
    }

    /**
     * Fades out over 90 ms and then fades the new icon in over 120 ms, so the swap happens while
     * the icon is invisible. The end action does not run if this animation is cancelled.
     */
    fun crossfadeToIcon(resId: Int) {
        iconView.animate()
            .alpha(0f)
            .setDuration(90)
            .withEndAction { fadeInIcon(resId) }
            .start()
    }

    private fun fadeInIcon(resId: Int) {
        setIconRes(resId)
        iconView.animate().alpha(1f).setDuration(120).start()
    }

    fun setFlagType(type: FeedFlagType?) {
        // Each known type has a drawable. null maps to 0, which clears the image instead of
        // loading a resource.
        val resId = when (type) {
            FeedFlagType.AI -> R.drawable.ic_flag_ai
            FeedFlagType.BAIT -> R.drawable.ic_flag_bait
            FeedFlagType.ADULT -> R.drawable.ic_flag_adult
            FeedFlagType.IMMERSIVE -> R.drawable.ic_enough_scroll_a
            null -> 0
        }
        if (resId == 0) {
            iconView.setImageDrawable(null)
            return
        }
        iconView.setImageResource(resId)
        iconView.setColorFilter(context.getColor(android.R.color.white))
    }

    fun shake() {
        // Moves 0 → +4dp → -4dp → 0 over 280 ms. Each call starts a new animator on translationX.
        val amp = dp(4).toFloat()
        ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, amp, -amp, 0f)
            .apply { duration = 280 }
            .start()
    }
}
