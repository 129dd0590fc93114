/*
 * Drives ScuttleRunEngine one 16 ms update at a time and records each listener callback as a
 * string. The tests check shell scoring, lives, game over and restart, and lane nudges. Each test
 * instance gets a fresh engine with a full-rect playfield, a stored high score of 2, and a run
 * already started.
 */
package com.brivotix.app.overlay

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like the other tests: a plain JUnit class run first in the fork breaks their sandbox setup.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScuttleRunEngineTest {
  private val events = ArrayList<String>()
  /**
   * reset(highScore = 2) runs before startPlaying, so every run begins with a best of 2; the
   * high-score checks below count from that.
   */
  private val engine = ScuttleRunEngine().apply {
    fullRectPlayfield = true
    reset(highScore = 2)
    eventListener = object : ScuttleRunEventListener {
      override fun onLaneSwitch() { events += "lane" }
      override fun onShellPickup() { events += "shell" }
      override fun onSeagullCry() { events += "gull" }
      override fun onHit() { events += "hit" }
      override fun onGameOver() { events += "over" }
    }
    startPlaying()
  }
  private val h = 1000f

  /** Puts an entity of the type on the crab's row in the lane and runs one 16 ms frame. */
  private fun meet(type: ScuttleEntityType, lane: Int = 1) {
    // The entity is placed at crabY of the same height h that update receives, so it meets the
    // crab within that one frame.
    engine.entities += ScuttleEntity(lane, engine.crabY(h), type)
    engine.update(16, 300f, h)
  }

  @Test
  fun shellsInTheCrabsLaneScoreAndRaiseTheHighScoreDuringTheRun() {
    // The crab starts in lane 1 (one nudge left reaches lane 0 in the last test), so this lane-0
    // shell misses: nothing is scored and it stays in the list.
    meet(ScuttleEntityType.SHELL, lane = 0)
    assertEquals(0, engine.score)
    assertEquals(1, engine.entities.size)
    repeat(3) { meet(ScuttleEntityType.SHELL) }
    assertEquals(3, engine.score)
    // The high score follows the score as soon as the score passes the stored 2, without waiting
    // for the run to end.
    assertEquals(3, engine.highScore)
    assertEquals(listOf("shell", "shell", "shell"), events)
  }

  @Test
  fun rocksAndSeagullsCostALifeAndTheThirdEndsTheRunWhichARestartBeginsAnew() {
    meet(ScuttleEntityType.SHELL)
    meet(ScuttleEntityType.ROCK)
    meet(ScuttleEntityType.SEAGULL)
    assertEquals(ScuttleGameState.PLAYING, engine.state)
    meet(ScuttleEntityType.ROCK)
    assertEquals(ScuttleGameState.GAME_OVER, engine.state)
    // The seagull collision reports onHit, not onSeagullCry, and the third hit reports only
    // onGameOver.
    assertEquals(listOf("shell", "hit", "hit", "over"), events)
    assertEquals(0, engine.lives)
    // After game over nothing falls or scores.
    meet(ScuttleEntityType.SHELL)
    assertEquals(1, engine.score)

    engine.restartAfterGameOver()
    assertEquals(ScuttleGameState.PLAYING, engine.state)
    assertEquals(0, engine.score)
    assertEquals(ScuttleRunEngine.MAX_LIVES, engine.lives)
    // The score of 1 in the ended run never passed 2, so the restart keeps 2 as the high score.
    assertEquals(2, engine.highScore)
  }

  @Test
  fun aNudgeMovesOneLaneAndStopsAtTheEdgeWithoutAnEvent() {
    engine.nudgeLane(-1)
    // Sixty 16 ms frames (960 ms) let the animated playerLaneX settle on lane 0's x of 0.
    repeat(60) { engine.update(16, 300f, h) }
    assertEquals(0f, engine.playerLaneX)
    // Nudging past lane 0 leaves the lane unchanged and fires no second lane event.
    engine.nudgeLane(-1)
    assertEquals(0, engine.playerLane)
    assertEquals(listOf("lane"), events)
  }
}
