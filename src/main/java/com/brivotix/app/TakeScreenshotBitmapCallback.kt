/*
 * Turns an accessibility screenshot result into a Bitmap and hands it to the callback on the
 * service's main executor. A failure and an empty first step both deliver null.
 */
package com.brivotix.app

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap

class TakeScreenshotBitmapCallback(private val service: SidePlusAccessibilityService, private val callback: Function1<Bitmap?, Unit>): AccessibilityService.TakeScreenshotCallback {
  override fun onFailure(errorCode: Int) = service.mainExecutor.execute { notifyFailure(callback) }

  override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
    val buf = androidx.core.view.y0_2.i(screenshot)
    // When the first step yields null, nothing is converted and the callback receives null.
    if (buf == null) {
      service.mainExecutor.execute { notifyEmptySuccess(callback) }
      return
    }
    var bitmap: Bitmap? = null
    try {
      bitmap = com.facebook.react.views.view.a_2.d(buf, androidx.core.view.y0_2.g(screenshot))
    } finally {
      // This call in finally runs whether or not the conversion above throws.
      try { ai.onnxruntime.a_2.t(buf) } catch (_: Exception) {
        // Failures while releasing the buffer are ignored.
      }
    }
    // The callback gets an immutable ARGB_8888 copy, so the intermediate bitmap can be recycled at
    // once.
    val soft = bitmap?.copy(Bitmap.Config.ARGB_8888, false)
    bitmap?.recycle()
    service.mainExecutor.execute { notifyBitmap(callback, soft) }
  }

  companion object {
    internal fun notifyFailure(callback: Function1<Bitmap?, Unit>) = callback.invoke(null)

    internal fun notifyEmptySuccess(callback: Function1<Bitmap?, Unit>) = callback.invoke(null)

    internal fun notifyBitmap(callback: Function1<Bitmap?, Unit>, bitmap: Bitmap?) = callback.invoke(bitmap)
  }
}
