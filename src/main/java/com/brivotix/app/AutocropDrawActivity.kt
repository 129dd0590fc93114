/*
 * Shows a saved capture full-screen, lets the user trace a freehand outline over it, and crops the
 * capture to that outline's bounding rectangle. onCreate decodes the file named in the intent
 * extra, then stacks the preview, the drawing layer, a fading overlay and two round buttons.
 * DrawView records the stroke and its box in view coordinates. On confirm, that box is mapped
 * through the preview's fit-center geometry into bitmap pixels, cropped and written as a PNG to
 * the cache directory. The saved path is then left in shared preferences before a view intent
 * aimed at this package is started.
 */
package com.brivotix.app

import android.app.Activity
import effects.ColorFillEffect
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class AutocropDrawActivity : Activity() {

    companion object {
        const val EXTRA_CAPTURE_PATH = "capture_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep capture flow seamless: avoid open/close transition animations.
        window.setWindowAnimations(0)
        overridePendingTransition(0, 0)
        // A missing extra becomes an empty string, so a missing or blank extra, a path to no file
        // and an undecodable image all end the activity before any view is built.
        val path = intent.getStringExtra(EXTRA_CAPTURE_PATH)?.trim().orEmpty()
        if (path.isBlank()) {
            finish()
            return
        }
        val src = File(path)
        if (!src.exists()) {
            finish()
            return
        }
        // Decoded at full size with no sampling options, so the crop coordinates computed later
        // are in the file's own pixel units.
        val bitmap = BitmapFactory.decodeFile(src.absolutePath)
        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            finish()
            return
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }

        val preview = ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.parseColor("#66000000"))
            // Starts invisible and fades in over 180 ms while the overlay above it fades out.
            alpha = 0f
        }

        val drawView = DrawView(this)
        // Added after the preview and drawing layer, so it covers them at first; it fades out
        // after a 70 ms delay over 240 ms and is then set GONE so it stops being drawn.
        val sweepOverlay = View(this).apply {
            setBackgroundColor(Color.parseColor("#A6000000"))
            alpha = 1f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val color = resources.getColor(android.R.color.system_neutral1_900, null)
                ColorFillEffect.applyEffect(this, color)
            }
        }

        preview.animate().alpha(1f).setDuration(180).start()
        sweepOverlay.animate()
            .alpha(0f)
            .setStartDelay(70)
            .setDuration(240)
            .withEndAction {
                sweepOverlay.visibility = View.GONE
            }
            .start()

        val confirmBtn = circleIconButton(R.drawable.ic_autocrop_check).apply {
            contentDescription = "Done"
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                // currentBounds is null until the user has drawn, and then the whole preview
                // rectangle is used instead, which the clamping in mapViewBoundsToBitmap turns
                // into the full bitmap.
                val bounds = drawView.currentBounds()
                val norm = mapViewBoundsToBitmap(
                    bounds ?: RectF(0f, 0f, preview.width.toFloat(), preview.height.toFloat()),
                    preview,
                    bitmap.width.toFloat(),
                    bitmap.height.toFloat(),
                )
                // Null means the preview had no size yet or the mapped area was under 8 px on a
                // side; the activity just closes.
                if (norm == null) {
                    finish()
                    return@setOnClickListener
                }
                val out = cropAndSave(bitmap, norm)
                if (out == null) {
                    finish()
                    return@setOnClickListener
                }
                // Hand the cropped capture to the app through prefs and a deep link.
                getSharedPreferences("sideplus_capture", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_autocrop_path", out)
                    .apply()
                // The prefs edit is applied before this intent starts, and apply() updates the
                // in-memory value at once, so the receiving screen can read the path right away;
                // setPackage keeps the intent from resolving to another app.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sideplus://open-autocrop?pending=1")).apply {
                    setPackage(packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
                finish()
            }
        }
        val cancelBtn = circleIconButton(R.drawable.ic_autocrop_cross).apply {
            contentDescription = "Cancel"
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.REJECT)
                finish()
            }
        }

        // Children stack in add order: preview at the bottom, then the drawing layer, then the
        // overlay, then the two buttons on top.
        root.addView(
            preview,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        root.addView(
            drawView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        root.addView(
            sweepOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        root.addView(
            confirmBtn,
            FrameLayout.LayoutParams(
                dp(44),
                dp(44),
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = dp(12)
                // With 44 dp buttons, cancel's 76 dp margin puts its top at 120 dp, so confirm at
                // 128 dp sits 8 dp above it.
                bottomMargin = dp(128)
            },
        )
        root.addView(
            cancelBtn,
            FrameLayout.LayoutParams(
                dp(44),
                dp(44),
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = dp(12)
                bottomMargin = dp(76)
            },
        )
        setContentView(root)
    }

    /**
     * Every exit, from either button or any early return in onCreate, first asks the overlay
     * service instance, when one exists, to restore its overlay, then closes with no transition;
     * overridePendingTransition must follow super.finish() to affect the exit animation.
     */
    override fun finish() {
        SidebarOverlayService.instance?.restoreOverlayAfterCapture()
        window.setWindowAnimations(0)
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Truncates toward zero: 44 dp at density 2.75 gives 121 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * White icon with 12 dp padding on a dark background whose 999 dp corner radius is far beyond
     * half a 44 dp side, so the background draws as a circle.
     */
    private fun circleIconButton(iconRes: Int): ImageView {
        return ImageView(this).apply {
            setImageResource(iconRes)
            setColorFilter(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val p = dp(12)
            setPadding(p, p, p, p)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(999).toFloat()
                setColor(Color.parseColor("#1F1F1F"))
            }
            elevation = dp(4).toFloat()
        }
    }

    /**
     * Takes a rectangle in bitmap pixels. Truncating to ints can push a side below 8 px even
     * though the mapping already enforced 8: left 0.5 and right 8.4 give width 7.9, truncated to
     * 7, so null. Width and height are capped to keep the crop inside src, and any exception from
     * cropping or writing yields null.
     */
    private fun cropAndSave(src: Bitmap, rect: RectF): String? {
        return try {
            val left = rect.left.toInt().coerceAtLeast(0)
            val top = rect.top.toInt().coerceAtLeast(0)
            val w = rect.width().toInt().coerceAtMost(src.width - left)
            val h = rect.height().toInt().coerceAtMost(src.height - top)
            if (w < 8 || h < 8) return null
            val cropped = Bitmap.createBitmap(src, left, top, w, h)
            // The millisecond timestamp gives each save its own file name in the cache directory.
            val out = File(cacheDir, "autocrop_draw_${System.currentTimeMillis()}.png")
            out.outputStream().use { os ->
                cropped.compress(Bitmap.CompressFormat.PNG, 100, os)
            }
            out.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Undoes the fit-center transform to turn a view-space rectangle into bitmap pixels. Returns
     * null when the view or bitmap is 1 px or less on a side, or the result is under 8 px on a
     * side.
     */
    private fun mapViewBoundsToBitmap(bounds: RectF, preview: ImageView, bitmapW: Float, bitmapH: Float): RectF? {
        val viewW = preview.width.toFloat()
        val viewH = preview.height.toFloat()
        if (viewW <= 1f || viewH <= 1f || bitmapW <= 1f || bitmapH <= 1f) return null

        // ImageView uses fitCenter for this preview.
        val scale = minOf(viewW / bitmapW, viewH / bitmapH)
        // Example: a 1080x1920 view showing a 1080x2400 bitmap gives scale min(1, 0.8) = 0.8, a
        // drawn size of 864x1920 and offsets of 108 and 0.
        val drawW = bitmapW * scale
        val drawH = bitmapH * scale
        val offsetX = (viewW - drawW) / 2f
        val offsetY = (viewH - drawH) / 2f

        // In that example a full-view box maps left to (0-108)/0.8 = -135, clamped to 0, and right
        // to 1215, clamped to 1080, so touches in the letterbox bars land on the image edge.
        val left = ((bounds.left - offsetX) / scale).coerceIn(0f, bitmapW - 1f)
        val top = ((bounds.top - offsetY) / scale).coerceIn(0f, bitmapH - 1f)
        val right = ((bounds.right - offsetX) / scale).coerceIn(1f, bitmapW)
        val bottom = ((bounds.bottom - offsetY) / scale).coerceIn(1f, bitmapH)
        if (right - left < 8f || bottom - top < 8f) return null
        return RectF(left, top, right, bottom)
    }

    /**
     * Transparent full-size layer holding one freehand stroke and the axis-aligned box around its
     * touch points, painted as three stacked strokes.
     */
    class DrawView(context: Context) : View(context) {
        private val path = Path()
        /**
         * True between ACTION_DOWN and the matching UP or CANCEL; moves outside that span are
         * ignored.
         */
        private var started = false
        /**
         * Covers the touch points only and does not grow by stroke width, so half of the 20 px
         * glow stroke can lie outside the crop.
         */
        private var bounds: RectF? = null
        private val pGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 20f
            color = Color.parseColor("#66FFD54F")
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            setShadowLayer(22f, 0f, 0f, Color.parseColor("#B3FFD54F"))
        }
        private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = Color.parseColor("#FFC400")
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        /**
         * Alpha 145 scales the noise shader's per-pixel alpha, keeping the grain translucent over
         * the glow.
         */
        private val pGrain = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 8f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            alpha = 145
            shader = buildNoiseShader()
        }

        /**
         * Fills a 36 px tile with random translucent pixels, repeated in both directions. The
         * fixed seed makes the tile identical every time, and nextInt's upper bound is exclusive,
         * so red runs from 224 to 255.
         */
        private fun buildNoiseShader(): Shader {
            val tileSize = 36
            val noise = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
            val rnd = Random(71)
            for (y in 0 until tileSize) {
                for (x in 0 until tileSize) {
                    val a = rnd.nextInt(30, 170)
                    val r = rnd.nextInt(224, 256)
                    val g = rnd.nextInt(170, 235)
                    val b = rnd.nextInt(20, 90)
                    noise.setPixel(x, y, Color.argb(a, r, g, b))
                }
            }
            return BitmapShader(noise, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        init {
            // Renders this view through a software layer, which pGlow's shadow layer is drawn on.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        /**
         * Returns a copy so callers cannot change the live box; null before the first touch.
         */
        fun currentBounds(): RectF? = bounds?.let { RectF(it) }

        /**
         * The same path is drawn three times: glow, then grain, then the narrow solid stroke on
         * top.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawPath(path, pGlow)
            canvas.drawPath(path, pGrain)
            canvas.drawPath(path, pStroke)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            when (event.actionMasked) {
                // A new touch discards the previous stroke and box, so only the last stroke
                // defines the crop; returning true claims the gesture so MOVE and UP keep
                // arriving.
                MotionEvent.ACTION_DOWN -> {
                    path.reset()
                    path.moveTo(x, y)
                    bounds = RectF(x, y, x, y)
                    started = true
                    invalidate()
                    return true
                }
                // Grows the box to include each point: (100,200), (300,150) and (250,400) give
                // left 100, top 150, right 300, bottom 400.
                MotionEvent.ACTION_MOVE -> {
                    if (!started) return true
                    path.lineTo(x, y)
                    bounds = (bounds ?: RectF(x, y, x, y)).apply {
                        left = min(left, x)
                        top = min(top, y)
                        right = max(right, x)
                        bottom = max(bottom, y)
                    }
                    invalidate()
                    return true
                }
                // Adds the last position like a move and clears started; the box is kept for
                // currentBounds.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!started) return true
                    path.lineTo(x, y)
                    bounds = (bounds ?: RectF(x, y, x, y)).apply {
                        left = min(left, x)
                        top = min(top, y)
                        right = max(right, x)
                        bottom = max(bottom, y)
                    }
                    started = false
                    invalidate()
                    return true
                }
            }
            // Other actions, such as extra pointers, fall to the default handling.
            return super.onTouchEvent(event)
        }
    }
}
