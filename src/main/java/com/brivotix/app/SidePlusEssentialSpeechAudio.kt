/*
 * Writes 16-bit PCM samples into a new mono WAV file under the app's private files directory and
 * returns its absolute path. It returns null when there are no samples or when any step throws.
 */
package com.brivotix.app

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object SidePlusEssentialSpeechAudio {
  fun saveWav(context: Context, pcm16: ShortArray, sampleRate: Int): String? {
    if (pcm16.isEmpty()) return null
    return try {
      val dir =
          File(context.filesDir, "essential_speech_audio").apply {
            if (!exists()) mkdirs()
          }
      val out = File(dir, "${System.currentTimeMillis()}.wav")
      writePcm16Wav(out, pcm16, sampleRate)
      out.absolutePath
    } catch (e: Exception) {
      null
    }
  }

  private fun writePcm16Wav(out: File, pcm16: ShortArray, sampleRate: Int) {
    val dataLen = pcm16.size * 2
    // The RIFF size leaves out the first eight bytes, so it covers the 36 header bytes after them
    // plus the data: 16,000 samples give 32,000 data bytes and a size of 32,036.
    val fileLen = 36 + dataLen
    RandomAccessFile(out, "rw").use { file ->
      file.setLength(0)
      file.write("RIFF".toByteArray())
      file.write(intLe(fileLen))
      file.write("WAVE".toByteArray())
      file.write("fmt ".toByteArray())
      // The format chunk holds length 16, PCM format 1, one channel, the sample rate, a byte rate
      // of two bytes per sample, block align 2 and 16 bits per sample.
      file.write(intLe(16))
      file.write(shortLe(1))
      file.write(shortLe(1))
      file.write(intLe(sampleRate))
      file.write(intLe(sampleRate * 2))
      file.write(shortLe(2))
      file.write(shortLe(16))
      file.write("data".toByteArray())
      file.write(intLe(dataLen))
      val buffer = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
      for (sample in pcm16) buffer.putShort(sample)
      file.write(buffer.array())
    }
  }

  private fun intLe(value: Int): ByteArray =
      byteArrayOf(
          (value and 0xff).toByte(),
          ((value shr 8) and 0xff).toByte(),
          ((value shr 16) and 0xff).toByte(),
          ((value shr 24) and 0xff).toByte(),
      )

  private fun shortLe(value: Int): ByteArray =
      byteArrayOf((value and 0xff).toByte(), ((value shr 8) and 0xff).toByte())
}
