/*
 * Plays each game sound once through UiSonificationPlayer.playRaw, with a fixed volume for each
 * effect. Every call needs a Context, and the object holds only constants.
 */
package com.brivotix.app.overlay

import android.content.Context
import com.brivotix.app.R
import com.brivotix.app.UiSonificationPlayer

internal object ScuttleRunSfx {
    /**
     * Each value is passed as playRaw's volume argument; the game-over cue is the loudest at 0.88.
     */
    private const val VOL_LANE = 0.72f
    private const val VOL_SHELL = 0.78f
    private const val VOL_HIT = 0.82f
    private const val VOL_GAME_OVER = 0.88f

    fun playLaneSwitch(context: Context) {
        UiSonificationPlayer.playRaw(context, R.raw.game_sfx_lane_switch, volume = VOL_LANE)
    }

    fun playShellPickup(context: Context) {
        UiSonificationPlayer.playRaw(context, R.raw.game_sfx_shell_pickup, volume = VOL_SHELL)
    }

    fun playSeagullCry(context: Context) {
        // The seagull volume is an inline literal, unlike the named constants above.
        UiSonificationPlayer.playRaw(context, R.raw.game_seagull_cry, volume = 0.85f)
    }

    fun playHit(context: Context) {
        UiSonificationPlayer.playRaw(context, R.raw.game_sfx_hit, volume = VOL_HIT)
    }

    fun playGameOver(context: Context) {
        UiSonificationPlayer.playRaw(context, R.raw.game_sfx_game_over, volume = VOL_GAME_OVER)
    }
}
