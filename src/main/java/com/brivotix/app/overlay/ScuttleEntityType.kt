/*
 * Kinds of lane entities; ScuttleRunView maps each one to its own sprite.
 */
package com.brivotix.app.overlay

enum class ScuttleEntityType { SEAGULL, ROCK, SHELL }
