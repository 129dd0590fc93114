/*
 * Plays short UI sounds from raw resources with sonification audio attributes, in one of two ways.
 * One is a throwaway MediaPlayer per call. The other is a single SoundPool built lazily and shared
 * by all calls, which caches the sound id of each resource so later calls play without loading
 * again. Sound ids that are still loading wait in a second map until the pool's load listener
 * plays them. Every public method swallows exceptions, so a failure just means no sound.
 */
package com.brivotix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

internal object UiSonificationPlayer {

    private var soundPool: SoundPool? = null
    /**
     * Maps a resource id to its SoundPool sound id; a missing or non-positive value counts as not
     * loaded.
     */
    private val loadedIds = mutableMapOf<Int, Int>()
    /**
     * Sound ids still loading, with the volume to play them at; the load listener removes each
     * entry as it fires.
     */
    private val pendingVolumes = mutableMapOf<Int, Float>()

    fun playOneShot(context: Context, resId: Int, volume: Float = 0.9f) {
        try {
            // A new player for each call, which releases itself on completion or error.
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            val afd = context.applicationContext.resources.openRawResourceFd(resId)
            if (afd != null) {
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                player.setVolume(volume, volume)
                player.setOnCompletionListener {
                    releaseMediaPlayer(it)
                }
                player.setOnErrorListener { mp, _, _ ->
                    releasePlayerQuietly(mp, 0, 0)
                }
                // prepare is synchronous, so decoding setup happens on the calling thread.
                player.prepare()
                player.start()
            }
        } catch (_: Exception) {
        }
    }

    fun playRaw(context: Context, resId: Int, volume: Float = 0.85f) {
        try {
            val app = context.applicationContext
            val pool = pool(app)
            val cached = loadedIds[resId]
            // A cached id, from an earlier playRaw or from preload, is played directly without
            // loading again.
            if (cached != null && cached > 0) {
                pool.play(cached, volume, volume, 1, 0, 1f)
                return
            }
            val soundId = pool.load(app, resId, 1)
            loadedIds[resId] = soundId
            pendingVolumes[soundId] = volume
            // A pool keeps one listener, so this replaces any earlier one. It plays every id still
            // pending and ignores completions for other ids, including preloads.
            pool.setOnLoadCompleteListener { _, id, status ->
                pendingVolumes.remove(id)?.let { playIfLoaded(id, it, pool, id, status) }
            }
        } catch (_: Exception) {
        }
    }

    private fun playIfLoaded(
        soundId: Int,
        volume: Float,
        pool: SoundPool,
        id: Int,
        status: Int
    ) {
        // Status 0 means the load succeeded. The listener passes the same value as both soundId
        // and id, so only the status can stop playback.
        if (status != 0 || id != soundId) return
        pool.play(soundId, volume, volume, 1, 0, 1f)
    }

    fun preload(context: Context, resId: Int) {
        try {
            val app = context.applicationContext
            // Loads without registering a volume, so the sound is cached but not played.
            if (loadedIds[resId] == null || loadedIds[resId]!! <= 0) {
                val pool = pool(app)
                val soundId = pool.load(app, resId, 1)
                loadedIds[resId] = soundId
            }
        } catch (_: Exception) {
        }
    }

    private fun pool(context: Context): SoundPool {
        // Built on the first call and then reused, with up to 4 streams playing at once.
        return soundPool ?: SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
            .also { soundPool = it }
    }

    private fun releaseMediaPlayer(player: MediaPlayer) {
        player.release()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener and release the player a second time.
     */
    private fun releasePlayerQuietly(player: MediaPlayer, what: Int, extra: Int): Boolean {
        try {
            player.release()
        } catch (_: Exception) {
        }
        return true
    }
}
