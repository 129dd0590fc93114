/*
 * Turns an accessibility screenshot into a PNG path through the service's screenshotToPngPath and
 * passes it to the callback on the service's main executor. A failure passes null instead.
 */
package com.brivotix.app

import android.accessibilityservice.AccessibilityService

class TakeScreenshotCompatCallback(private val service: SidePlusAccessibilityService, private val callback: Function1<String?, Unit>): AccessibilityService.TakeScreenshotCallback {
  override fun onFailure(errorCode: Int) = service.mainExecutor.execute { notifyPathFailure(callback) }

  override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
    // The conversion runs on the thread that calls onSuccess; only the callback moves to the main
    // executor, and a null path is passed through unchanged.
    val path = service.screenshotToPngPath(screenshot)
    service.mainExecutor.execute { notifyPathSuccess(path, callback) }
  }

  companion object {
    internal fun notifyPathSuccess(path: String?, callback: Function1<String?, Unit>) = callback.invoke(path)

    internal fun notifyPathFailure(callback: Function1<String?, Unit>) = callback.invoke(null)
  }
}
