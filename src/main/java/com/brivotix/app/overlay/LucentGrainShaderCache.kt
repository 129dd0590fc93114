/*
 * Builds two 64×64 repeating noise-bitmap shaders, one for dark and one for light appearance, and
 * keeps them. Each shader is built on its first request and the same instance is returned on every
 * later call.
 */
package com.brivotix.app.overlay

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.Shader
import kotlin.random.Random

/** Cached tileable grain shaders, one per appearance, built lazily. */
internal object LucentGrainShaderCache {
    private var lightShader: BitmapShader? = null
    private var darkShader: BitmapShader? = null

    fun forAppearance(darkAppearance: Boolean): BitmapShader = if (darkAppearance) {
        darkShader ?: buildTile(true).also { darkShader = it }
    } else {
        lightShader ?: buildTile(false).also { lightShader = it }
    }

    /**
     * Each pixel takes two draws from the seeded generator, first brightness then alpha, so the
     * order of these calls fixes the pattern.
     */
    private fun buildTile(dark: Boolean): BitmapShader {
        val size = 64
        // Fixed seed so the grain pattern is the same on every build.
        val rnd = Random(1280656197)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) {
            for (x in 0 until size) {
                val n = rnd.nextInt(0, 256)
                // The upper bound is exclusive, so alpha falls between 10 and 55.
                val alpha = rnd.nextInt(10, 56)
                val rgb = if (dark) {
                    // Dark grain is mid-grey to light grey: n=0 gives 90 and n=255 gives 230.
                    val base = (90 + n * 0.55f).toInt()
                    Color.rgb(base.coerceIn(0, 255), base.coerceIn(0, 255), base.coerceIn(0, 255))
                } else {
                    // Light grain is near white: n=0 gives 255 and n=255 gives 147.
                    val base = (255f - n * 0.42f).toInt()
                    Color.rgb(base.coerceIn(0, 255), base.coerceIn(0, 255), base.coerceIn(0, 255))
                }
                bmp.setPixel(x, y, Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb)))
            }
        }
        return BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }
}
