/*
 * A view that drives a game engine with a self-posting frame loop. startLoop queues the view as a
 * Runnable, and each run advances the engine by the real elapsed time, reports a higher high
 * score, invalidates and posts itself again. stopLoop or detaching from the window ends the loop.
 * onDraw only reads engine state, and touches only call engine methods. The sprites are picked
 * once, at construction, from either the clear set or the normal set.
 */
package com.brivotix.app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.brivotix.app.R

/**
 * Draws a ScuttleRunEngine every 16 ms while the loop runs and hands a risen high score to onHighScore; a tap
 * starts or restarts the run, else moves the crab one lane toward the tapped side.
 */
@SuppressLint("ViewConstructor")
class ScuttleRunView(
    context: Context,
    private val engine: ScuttleRunEngine,
    private val backgroundTint: Int,
    private val textTint: Int,
    private val onHighScore: (Int) -> Unit,
    private val clear: Boolean,
) : View(context), Runnable {
    /**
     * The !! makes construction throw if a drawable cannot be loaded, rather than failing later in
     * onDraw.
     */
    private fun art(res: Int, clearRes: Int): Drawable = context.getDrawable(if (clear) clearRes else res)!!
    private val playfield = art(R.drawable.game_bg_playfield_sidebar, R.drawable.game_bg_playfield_sidebar_clear)
    private val sand = art(R.drawable.game_bg_sand_tile, R.drawable.game_bg_sand_tile_clear)
    private val idle = art(R.drawable.game_crab_idle, R.drawable.game_crab_idle_clear)
    private val run1 = art(R.drawable.game_crab_run_01, R.drawable.game_crab_run_01_clear)
    private val run2 = art(R.drawable.game_crab_run_02, R.drawable.game_crab_run_02_clear)
    private val hit = art(R.drawable.game_crab_hit, R.drawable.game_crab_hit_clear)
    /**
     * Every ScuttleEntityType needs an entry here, because onDraw looks sprites up with getValue,
     * which throws for a missing key.
     */
    private val sprites = mapOf(
        ScuttleEntityType.SHELL to art(R.drawable.game_shell_normal, R.drawable.game_shell_normal_clear),
        ScuttleEntityType.ROCK to art(R.drawable.game_obstacle_rock, R.drawable.game_obstacle_rock_clear),
        ScuttleEntityType.SEAGULL to art(R.drawable.game_obstacle_seagull, R.drawable.game_obstacle_seagull_clear),
    )
    /**
     * Shared by particle and text drawing. Setting color later also resets the alpha that the
     * particles left on it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Guards against double scheduling: without it, two startLoop calls would queue two callbacks
     * and update the engine twice per frame.
     */
    private var running = false
    private var lastFrameMs = 0L
    /**
     * The last high score passed to onHighScore, so the callback fires only when the engine goes
     * above it.
     */
    private var storedHighScore = engine.highScore

    fun startLoop() {
        if (running) return
        running = true
        // Resetting the timestamp keeps the first frame's dt from counting the time the loop was
        // stopped.
        lastFrameMs = SystemClock.uptimeMillis()
        postDelayed(this, FRAME_MS)
    }

    fun stopLoop() {
        running = false
        // Drops a frame that is already queued; running = false also stops a run that is in
        // progress from posting again.
        removeCallbacks(this)
    }

    override fun run() {
        if (!running) return
        val now = SystemClock.uptimeMillis()
        // dt is measured, not FRAME_MS, so game speed follows real time; a frame that arrives 40
        // ms late advances the engine by 40.
        val dtMs = (now - lastFrameMs).toInt()
        lastFrameMs = now
        // The current view size is passed on every frame, so the engine always lays out against
        // the size the view has now.
        engine.update(dtMs, width.toFloat(), height.toFloat())
        if (engine.highScore > storedHighScore) {
            storedHighScore = engine.highScore
            onHighScore(storedHighScore)
        }
        invalidate()
        // invalidate schedules onDraw, and the repost keeps the loop going until stopLoop.
        postDelayed(this, FRAME_MS)
    }

    override fun onDetachedFromWindow() {
        // Stops the loop so that queued callbacks do not keep updating an engine for a view that
        // is no longer shown.
        stopLoop()
        super.onDetachedFromWindow()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a finger going down acts. Other actions are consumed with no effect, so one tap
        // gives exactly one move.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return true
        when (engine.state) {
            ScuttleGameState.READY -> engine.startPlaying()
            ScuttleGameState.GAME_OVER -> engine.restartAfterGameOver()
            // A tap left of the crab's centre moves it one lane left (-1); any other tap,
            // including one exactly on the centre, moves it right (+1).
            ScuttleGameState.PLAYING -> engine.nudgeLane(if (event.x < engine.playerCenterX(width.toFloat())) -1 else 1)
        }
        return true
    }

    private companion object {
        /**
         * About 60 frames per second.
         */
        const val FRAME_MS = 16L
    }

    /**
     * Centres a size-by-size square on (cx, cy), turned by rotation degrees about that centre.
     * save and restore keep the rotation from reaching later draws.
     */
    private fun Canvas.sprite(d: Drawable, cx: Float, cy: Float, size: Float, rotation: Float = 0f) {
        save()
        rotate(rotation, cx, cy)
        d.setBounds((cx - size / 2).toInt(), (cy - size / 2).toInt(), (cx + size / 2).toInt(), (cy + size / 2).toInt())
        d.draw(this)
        restore()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero, and drawing would give empty bounds and a degenerate
        // tile.
        if (w <= 0f || h <= 0f) return
        canvas.save()
        // The shake offset applies to everything up to the matching restore. The flash, the
        // dimming and the text are drawn after that restore, so they stay still.
        canvas.translate(engine.shakeOffsetX, 0f)
        val left = engine.playfieldLeft(w).toInt()
        val top = engine.playfieldTop(h).toInt()
        val right = engine.playfieldRight(w).toInt()
        val bottom = engine.playfieldBottom(h).toInt()
        playfield.setBounds(left, top, right, bottom)
        playfield.draw(canvas)
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        // The sand tiles are squares as wide as the playfield. The minimum of 1 keeps the modulo
        // below from dividing by zero and keeps the loop advancing.
        val tile = (right - left).coerceAtLeast(1)
        // Starts one tile above the top, shifted by the scroll modulo the tile size. For example,
        // with a tile of 200 and a scroll of 450 the first tile starts at top-150, and the tiles
        // cover the playfield as the scroll grows.
        var y = top - tile + (engine.backgroundScrollY % tile).toInt()
        while (y < bottom) {
            sand.setBounds(left, y, right, y + tile)
            sand.draw(canvas)
            y += tile
        }
        canvas.restore()
        val size = engine.entitySize(h)
        for (e in engine.entities) canvas.sprite(sprites.getValue(e.type), engine.laneCenterX(e.lane, w), e.y, size, e.rotation)
        // The hit sprite wins over everything else. Outside PLAYING the crab is idle; otherwise
        // runFrameToggle alternates the two run frames.
        val crab = when {
            engine.usingHitSprite -> hit
            engine.state != ScuttleGameState.PLAYING -> idle
            engine.runFrameToggle -> run2
            else -> run1
        }
        canvas.sprite(crab, engine.playerCenterX(w), engine.crabY(h), size * 1.2f)
        for (p in engine.particles) {
            paint.color = p.color
            // Alpha follows lifeMs / maxLifeMs, clamped to 0..255, so each particle fades as its
            // life runs out.
            paint.alpha = (255 * (p.lifeMs / p.maxLifeMs)).toInt().coerceIn(0, 255)
            canvas.drawCircle(p.x, p.y, size * 0.06f, paint)
        }
        canvas.restore()
        // Puts hitFlashAlpha (0..1) into the top byte over a fixed RGB. For example, 0.5 becomes
        // 127 shifted left by 24.
        if (engine.hitFlashAlpha > 0f) canvas.drawColor((engine.hitFlashAlpha * 255).toInt() shl 24 or 0xE85D4C)
        // Keeps the RGB of backgroundTint and replaces its alpha with 0x99, dimming the screen
        // whenever no run is in progress.
        if (engine.state != ScuttleGameState.PLAYING) canvas.drawColor(backgroundTint and 0x00FFFFFF or 0x99000000.toInt())
        paint.color = textTint
        paint.textSize = size * 0.5f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("${engine.score} / ${engine.highScore}", w / 2, top + size * 0.6f, paint)
        // One dot per life, spaced 0.3 × size apart. With three lives, the indices 0, 1 and 2 sit
        // at -0.3, 0 and +0.3 size from the centre.
        repeat(engine.lives) { canvas.drawCircle(w / 2 + (it - 1) * size * 0.3f, top + size * 0.9f, size * 0.08f, paint) }
    }
}
