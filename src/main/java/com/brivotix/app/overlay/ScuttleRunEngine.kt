/*
 * Runs a three-lane falling-object game as plain numbers and lists, with no drawing. A caller
 * calls reset or startPlaying and then calls update every frame with the elapsed milliseconds and
 * the view size. Input arrives through nudgeLane. During PLAYING, update moves the crab's lane
 * glide, the animation timers, the falling entities, spawning, collisions and particles. It
 * changes public fields that a renderer can read. The layout helpers turn the view size into
 * playfield bounds, lane centres and the crab row, and the collision code uses the same helpers.
 * Events go to the optional eventListener.
 */
package com.brivotix.app.overlay

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/** Pure Scuttle Run simulation — no Android Canvas; safe for unit tests. */
class ScuttleRunEngine {
    companion object {
        const val LANE_COUNT = 3
        const val MAX_LIVES = 3
        const val KEY_HIGH_SCORE = "scuttle_run_high_score"

        /**
         * For the first 4.5 s of play the hazard chance is 0, so spawns are shells.
         */
        private const val GRACE_MS = 4_500L
        /**
         * Pixels per second at the start of a run; rampDifficulty adds 14 for each second played.
         */
        private const val BASE_FALL_SPEED = 190f
        /**
         * The spawn interval drops 35 ms for each second played and stops at MIN_SPAWN_MS: (880 −
         * 520) / 35 ≈ 10.3 s after start.
         */
        private const val BASE_SPAWN_MS = 880f
        private const val MIN_SPAWN_MS = 520f
        /**
         * Per-second glide factor; multiplied by dt and capped at 1 in updateLaneLerp.
         */
        private const val LANE_LERP_SPEED = 14f
        private const val RUN_FRAME_MS = 120f
        private const val HIT_SPRITE_MS = 380f
        private const val SHAKE_DURATION_MS = 220f
        private const val SHAKE_AMPLITUDE_PX = 5f
        /**
         * A seagull moves 1.72 times the frame's fall distance, so it reaches the crab row sooner
         * than a shell or rock.
         */
        private const val SEAGULL_FALL_SPEED_MULTIPLIER = 1.72f

        /**
         * Full-viewport ground inset, as fractions of a 312×700 viewport:
         * left 6, top 108, right 2, bottom 102.
         */
        private const val VOL_MIXER_VIEWPORT_W = 312f
        private const val VOL_MIXER_VIEWPORT_H = 700f
        /**
         * Example: on a 624 px wide view the left inset is 624 × 6/312 = 12 px.
         */
        const val GROUND_INSET_START_X_FRACTION = 6f / VOL_MIXER_VIEWPORT_W
        const val GROUND_INSET_TOP_FRACTION = 108f / VOL_MIXER_VIEWPORT_H
        const val GROUND_INSET_END_X_FRACTION = 2f / VOL_MIXER_VIEWPORT_W
        const val GROUND_INSET_BOTTOM_FRACTION = 102f / VOL_MIXER_VIEWPORT_H

        /**
         * These apply only when classicShellLayout is set and fullRectPlayfield is not.
         */
        private const val CLASSIC_GROUND_INSET_START_X_FRACTION = 0.05f
        private const val CLASSIC_GROUND_INSET_TOP_FRACTION = 0.19f
        private const val CLASSIC_GROUND_INSET_END_X_FRACTION = 0.05f
        private const val CLASSIC_GROUND_INSET_BOTTOM_FRACTION = 0.12f
    }

    var state: ScuttleGameState = ScuttleGameState.READY
    var score: Int = 0
    var highScore: Int = 0
    var lives: Int = MAX_LIVES
    var playerLane: Int = 1
    /**
     * Fractional lane position that glides toward playerLane; collisions and playerCenterX use
     * this value, not playerLane.
     */
    var playerLaneX: Float = 1f
    /**
     * An entity leaves this list when it passes the bottom or when it collides with the crab.
     */
    val entities = ArrayList<ScuttleEntity>(12)
    val particles = ArrayList<ScuttleParticle>(24)
    /**
     * Set to 0.42 on a hit and lowered by 2.8 per second, so it fades in about 150 ms.
     */
    var hitFlashAlpha: Float = 0f
    var runFrameToggle: Boolean = false
    var eventListener: ScuttleRunEventListener? = null
    var backgroundScrollY: Float = 0f
    /** When set, the playfield covers the whole rect and ground insets are ignored. */
    var fullRectPlayfield: Boolean = false
    var classicShellLayout: Boolean = false
    var shakeOffsetX: Float = 0f
    var usingHitSprite: Boolean = false
    var runFrameMs = 0f
    var hitSpriteMs = 0f

    /**
     * Advances only while PLAYING; it drives difficulty and the hazard chance.
     */
    private var elapsedMs = 0L
    /**
     * Keeps leftover time between frames, so spawn timing does not depend on frame rate.
     */
    private var spawnAccumulatorMs = 0f
    private var shakeMs = 0f
    private var fallSpeedPxPerSec = BASE_FALL_SPEED
    private var spawnIntervalMs = BASE_SPAWN_MS

    /**
     * Returns to READY and loads the stored high score; startPlaying leaves highScore alone, so a
     * best score carries across runs.
     */
    fun reset(highScore: Int) {
        this.highScore = highScore
        state = ScuttleGameState.READY
        score = 0
        lives = MAX_LIVES
        playerLane = 1
        playerLaneX = 1f
        hitFlashAlpha = 0f
        runFrameToggle = false
        runFrameMs = 0f
        shakeOffsetX = 0f
        usingHitSprite = false
        hitSpriteMs = 0f
        entities.clear()
        particles.clear()
        elapsedMs = 0L
        spawnAccumulatorMs = 0f
        fallSpeedPxPerSec = BASE_FALL_SPEED
        spawnIntervalMs = BASE_SPAWN_MS
        shakeMs = 0f
        backgroundScrollY = 0f
    }

    fun startPlaying() {
        // Calling it again mid-run does nothing instead of wiping the run.
        if (state == ScuttleGameState.PLAYING) return
        state = ScuttleGameState.PLAYING
        score = 0
        lives = MAX_LIVES
        playerLane = 1
        playerLaneX = 1f
        entities.clear()
        particles.clear()
        elapsedMs = 0L
        spawnAccumulatorMs = 0f
        fallSpeedPxPerSec = BASE_FALL_SPEED
        spawnIntervalMs = BASE_SPAWN_MS
        hitFlashAlpha = 0f
        usingHitSprite = false
        hitSpriteMs = 0f
        shakeMs = 0f
        shakeOffsetX = 0f
        backgroundScrollY = 0f
    }

    /**
     * Works because state is GAME_OVER at that point, so the PLAYING guard in startPlaying does
     * not return early.
     */
    fun restartAfterGameOver() {
        startPlaying()
    }

    fun update(dtMs: Int, width: Float, height: Float) {
        // A zero-size view skips the whole frame, timers included.
        if (width <= 0f || height <= 0f) return
        // Only this seconds value is clamped to 1–48 ms; the millisecond timers below get the raw
        // dtMs.
        val dt = (dtMs.coerceIn(1, 48)) / 1000f
        updateLaneLerp(dt)
        updateRunAnimation(dtMs)
        updateShake(dtMs)
        updateHitSprite(dtMs)
        decayHitFlash(dt)

        // Outside PLAYING the glide, shake, hit sprite, flash and particles still animate, but
        // entities freeze and nothing spawns.
        if (state != ScuttleGameState.PLAYING) {
            updateParticles(dt)
            return
        }

        elapsedMs += dtMs
        rampDifficulty()

        // Example: at 10 s the speed is 190 + 140 = 330 px/s; a 16 ms frame moves shells 5.28 px
        // and seagulls about 9.08 px.
        val fallPx = fallSpeedPxPerSec * dt
        backgroundScrollY += fallPx

        val iterator = entities.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            val entityFallPx = when (e.type) {
                ScuttleEntityType.SEAGULL -> fallPx * SEAGULL_FALL_SPEED_MULTIPLIER
                else -> fallPx
            }
            e.y += entityFallPx
            when (e.type) {
                ScuttleEntityType.SHELL -> e.rotation += 120f * dt
                ScuttleEntityType.ROCK -> e.rotation += 40f * dt
                ScuttleEntityType.SEAGULL -> Unit
            }
            // An entity is removed once it is a full entity size below the bottom; a shell missed
            // this way costs nothing.
            if (e.y > height + entitySize(height)) {
                iterator.remove()
            }
        }

        spawnAccumulatorMs += dtMs
        // A loop rather than an if, so a frame longer than the interval spawns every entity that
        // came due.
        while (spawnAccumulatorMs >= spawnIntervalMs) {
            spawnAccumulatorMs -= spawnIntervalMs
            spawnEntity(height)
        }

        // Runs after the move and the spawns; new entities start at −entitySize, far above the
        // crab row.
        checkCollisions(width, height)
        updateParticles(dt)
    }

    fun nudgeLane(direction: Int) {
        if (direction == 0) return
        // Uses the rounded glide position, not the target. Example: playerLaneX 0.6 rounds to 1,
        // and direction +1 targets lane 2.
        val current = playerLaneX.roundToInt().coerceIn(0, LANE_COUNT - 1)
        val next = (current + direction).coerceIn(0, LANE_COUNT - 1)
        // At an edge lane nothing changes and no lane-switch event fires.
        if (next == current) return
        setTargetLane(next)
        eventListener?.onLaneSwitch()
    }

    fun setTargetLane(lane: Int) {
        playerLane = lane.coerceIn(0, LANE_COUNT - 1)
    }

    /**
     * fullRectPlayfield takes priority over classicShellLayout in all four bounds.
     */
    fun playfieldLeft(width: Float): Float = when {
        fullRectPlayfield -> 0f
        classicShellLayout -> width * CLASSIC_GROUND_INSET_START_X_FRACTION
        else -> width * GROUND_INSET_START_X_FRACTION
    }

    fun playfieldRight(width: Float): Float = when {
        fullRectPlayfield -> width
        classicShellLayout -> width * (1f - CLASSIC_GROUND_INSET_END_X_FRACTION)
        else -> width * (1f - GROUND_INSET_END_X_FRACTION)
    }

    fun playfieldWidth(width: Float): Float = playfieldRight(width) - playfieldLeft(width)

    fun playfieldTop(height: Float): Float = when {
        fullRectPlayfield -> 0f
        classicShellLayout -> height * CLASSIC_GROUND_INSET_TOP_FRACTION
        else -> height * GROUND_INSET_TOP_FRACTION
    }

    fun playfieldBottom(height: Float): Float = when {
        fullRectPlayfield -> height
        classicShellLayout -> height * (1f - CLASSIC_GROUND_INSET_BOTTOM_FRACTION)
        else -> height * (1f - GROUND_INSET_BOTTOM_FRACTION)
    }

    fun playfieldHeight(height: Float): Float = playfieldBottom(height) - playfieldTop(height)

    /**
     * Example, default insets, width 312: left 6, right 310, lane width 304/3 ≈ 101.3, and the
     * centre of lane 1 is 6 + 152 = 158.
     */
    fun laneCenterX(lane: Int, width: Float): Float {
        val laneWidth = playfieldWidth(width) / LANE_COUNT
        return playfieldLeft(width) + laneWidth * (lane + 0.5f)
    }

    fun playerCenterX(width: Float): Float {
        val laneWidth = playfieldWidth(width) / LANE_COUNT
        return playfieldLeft(width) + laneWidth * (playerLaneX + 0.5f)
    }

    /**
     * The crab row sits 88% of the way down the playfield, and collisions are measured against it.
     */
    fun crabY(height: Float): Float =
        playfieldTop(height) + playfieldHeight(height) * 0.88f

    /**
     * 13% of playfield height; it also sets the spawn height above the top and the off-bottom
     * margin.
     */
    fun entitySize(height: Float): Float = playfieldHeight(height) * 0.13f

    private fun updateLaneLerp(dt: Float) {
        val speed = LANE_LERP_SPEED * dt
        val diff = playerLane - playerLaneX
        // Snaps to the target once within 0.01, so the approach does not go on forever.
        if (abs(diff) < 0.01f) {
            playerLaneX = playerLane.toFloat()
        } else {
            // Exponential approach: at dt 0.016 it closes 22.4% of the gap each frame. The cap at
            // 1 stops it overshooting.
            playerLaneX += diff * speed.coerceAtMost(1f)
        }
    }

    private fun updateRunAnimation(dtMs: Int) {
        if (state != ScuttleGameState.PLAYING) return
        runFrameMs += dtMs
        // Flips the run frame every 120 ms; any time past 120 is dropped on reset to 0.
        if (runFrameMs >= RUN_FRAME_MS) {
            runFrameMs = 0f
            runFrameToggle = !runFrameToggle
        }
    }

    private fun updateShake(dtMs: Int) {
        if (shakeMs <= 0f) {
            shakeOffsetX = 0f
            return
        }
        shakeMs -= dtMs
        // The phase runs from 8 rad down to 0 over 220 ms, about 1.3 swings of ±5 px.
        shakeOffsetX = if (shakeMs <= 0f) 0f
        else SHAKE_AMPLITUDE_PX * sin(shakeMs / SHAKE_DURATION_MS * 8f)
    }

    private fun updateHitSprite(dtMs: Int) {
        if (!usingHitSprite) return
        hitSpriteMs -= dtMs
        if (hitSpriteMs <= 0f) {
            usingHitSprite = false
            hitSpriteMs = 0f
        }
    }

    private fun decayHitFlash(dt: Float) {
        if (hitFlashAlpha <= 0f) return
        hitFlashAlpha = max(0f, hitFlashAlpha - dt * 2.8f)
    }

    /**
     * Example at 5 s: fall speed 260 px/s, spawn interval 705 ms.
     */
    private fun rampDifficulty() {
        val sec = elapsedMs / 1000f
        fallSpeedPxPerSec = BASE_FALL_SPEED + sec * 14f
        spawnIntervalMs = (BASE_SPAWN_MS - sec * 35f).coerceAtLeast(MIN_SPAWN_MS)
    }

    private fun spawnEntity(arenaHeight: Float) {
        // Hazard chance is 0 before 4.5 s, 22% until 8.5 s, then 34%; each hazard is a rock or a
        // seagull with equal odds.
        val hazardChance = when {
            elapsedMs < GRACE_MS -> 0f
            elapsedMs < 8_500L -> 0.22f
            else -> 0.34f
        }
        val lane = Random.nextInt(LANE_COUNT)
        val type = when {
            Random.nextFloat() <= hazardChance -> {
                if (Random.nextBoolean()) {
                    ScuttleEntityType.ROCK
                } else {
                    ScuttleEntityType.SEAGULL
                }
            }
            else -> ScuttleEntityType.SHELL
        }
        val startY = -entitySize(arenaHeight)
        entities.add(ScuttleEntity(lane, startY, type))
        if (type == ScuttleEntityType.SEAGULL) {
            eventListener?.onSeagullCry()
        }
    }

    /**
     * An entity hits when its lane is within 0.55 of playerLaneX. Example: mid-glide at 0.5, both
     * lane 0 and lane 1 are within 0.5 and count. Vertically it must be within 34% of an entity
     * size of the crab row.
     */
    private fun checkCollisions(arenaWidth: Float, arenaHeight: Float) {
        val crabY = crabY(arenaHeight)
        val size = entitySize(arenaHeight)
        val laneHitX = playerLaneX
        val yThreshold = size * 0.34f
        val iterator = entities.iterator()
        while (iterator.hasNext()) {
            val entity = iterator.next()
            if (entity.collected) continue
            val inLane = abs(entity.lane - laneHitX) <= 0.55f
            val inZone = abs(entity.y - crabY) <= yThreshold
            if (!inLane || !inZone) continue
            when (entity.type) {
                ScuttleEntityType.SHELL -> {
                    score += 1
                    entity.collected = true
                    spawnCatchParticles(arenaWidth, entity.lane, entity.y)
                    iterator.remove()
                    // highScore rises during the run, so a reader sees a new best without waiting
                    // for game over.
                    if (score > highScore) highScore = score
                    eventListener?.onShellPickup()
                }
                ScuttleEntityType.ROCK, ScuttleEntityType.SEAGULL -> {
                    iterator.remove()
                    registerHit(arenaWidth, entity.lane, entity.y)
                    // On the last life registerHit skips onHit, so only onGameOver fires.
                    if (lives <= 0) {
                        state = ScuttleGameState.GAME_OVER
                        eventListener?.onGameOver()
                    }
                }
            }
        }
    }

    /**
     * Starts the flash, the hit sprite and the shake all together; the per-frame update methods
     * wind them down.
     */
    private fun registerHit(arenaWidth: Float, lane: Int, y: Float) {
        lives -= 1
        hitFlashAlpha = 0.42f
        usingHitSprite = true
        hitSpriteMs = HIT_SPRITE_MS
        shakeMs = SHAKE_DURATION_MS
        spawnHitParticles(arenaWidth, lane, y)
        if (lives > 0) {
            eventListener?.onHit()
        }
    }

    private fun spawnCatchParticles(arenaWidth: Float, lane: Int, y: Float) {
        val cx = laneCenterX(lane, arenaWidth)
        // Six particles at 60° steps, moving outward at 90 px/s, each living 220 ms.
        repeat(6) { i ->
            val angle = i * (PI * 2.0 / 6.0)
            particles.add(
                ScuttleParticle(
                    x = cx,
                    y = y,
                    vx = (cos(angle) * 90).toFloat(),
                    vy = (sin(angle) * 90).toFloat(),
                    lifeMs = 220f,
                    maxLifeMs = 220f,
                    color = 0xFFF4C542u.toInt(),
                ),
            )
        }
    }

    private fun spawnHitParticles(arenaWidth: Float, lane: Int, y: Float) {
        val cx = laneCenterX(lane, arenaWidth)
        // vx falls in −80..80 and vy in −160..−40, so the burst rises before gravity pulls it
        // down; each particle lives 260 ms.
        repeat(5) {
            particles.add(
                ScuttleParticle(
                    x = cx,
                    y = y,
                    vx = (Random.nextFloat() * 160f - 80f),
                    vy = (Random.nextFloat() * -120f - 40f),
                    lifeMs = 260f,
                    maxLifeMs = 260f,
                    color = 0xFFE85D4Cu.toInt(),
                ),
            )
        }
    }

    private fun updateParticles(dt: Float) {
        val iterator = particles.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            p.lifeMs -= 1000f * dt
            p.x += p.vx * dt
            p.y += p.vy * dt
            // Gravity of 220 px/s² is applied after the position step, so it affects the next
            // frame's movement.
            p.vy += 220f * dt
            if (p.lifeMs <= 0f) iterator.remove()
        }
    }
}
