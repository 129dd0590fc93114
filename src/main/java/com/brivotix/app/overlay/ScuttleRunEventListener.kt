/*
 * Engine event callbacks; onHit fires only for hits that leave lives.
 */
package com.brivotix.app.overlay

interface ScuttleRunEventListener {
    fun onLaneSwitch()
    fun onShellPickup()
    fun onSeagullCry()
    fun onHit()
    fun onGameOver()
}
