package com.brivotix.app.feedflags

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/**
 * On-device NSFW image classifier.
 * Uses TFLite inference — never uploads data.
 *
 * Loads nsfw_mobilenet.tflite from assets/.
 *
 * If no model is bundled, [classify] returns false (no blocking) to avoid false positives.
 */
class NsfwImageClassifier(context: Context) {

    /**
     * The model is memory-mapped once. Any load failure leaves this null, and classify then always
     * returns false.
     */
    private val interpreter: Interpreter? = try {
        val afd = context.assets.openFd("nsfw_mobilenet.tflite")
        FileInputStream(afd.fileDescriptor).use { fis ->
            val channel: FileChannel = fis.channel
            val buf = channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
            Interpreter(buf)
        }
    } catch (e: Exception) {
        Log.d(TAG, "NSFW model not bundled: ${e.message}")
        null
    }

    /**
     * @return true if the NSFW score at output index 1 is at least [threshold]
     */
    fun classify(bitmap: Bitmap, threshold: Float = 0.6f): Boolean {
        val interp = interpreter ?: return false
        val size = 224
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
        // 224 × 224 pixels × 3 channels × 4-byte floats = 602,112 bytes.
        val input = ByteBuffer.allocateDirect(1 * size * size * 3 * 4).order(ByteOrder.nativeOrder())
        val pixels = IntArray(size * size)
        scaled.getPixels(pixels, 0, size, 0, 0, size, size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // R, G and B are interleaved per pixel and scaled to 0..1. Alpha is dropped.
            input.putFloat((p shr 16 and 0xFF) / 255f)
            input.putFloat((p shr 8 and 0xFF) / 255f)
            input.putFloat((p and 0xFF) / 255f)
        }
        val out = Array(1) { FloatArray(2) }
        interp.run(input, out)
        // Only the scaled copy is recycled. The caller's bitmap is left alone.
        if (scaled != bitmap) scaled.recycle()
        // A missing score at index 1 counts as 0, which is never flagged.
        val nsfwScore = out[0].getOrNull(1) ?: 0f
        return nsfwScore >= threshold
    }

    fun isAvailable(): Boolean = interpreter != null

    companion object {
        private const val TAG = "NsfwImageClassifier"
    }
}
