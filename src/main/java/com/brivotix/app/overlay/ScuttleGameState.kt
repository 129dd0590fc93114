/*
 * Phases of a run; a tap starts READY and restarts GAME_OVER.
 */
package com.brivotix.app.overlay

enum class ScuttleGameState { READY, PLAYING, GAME_OVER }
