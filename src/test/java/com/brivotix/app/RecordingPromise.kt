/*
 * Records a bridge promise's outcome for tests: resolve keeps the value, either reject keeps only
 * the code, and both set settled.
 */
package com.brivotix.app

import com.facebook.react.bridge.Promise

/** Test helper: keeps what a module resolved or rejected. */
class RecordingPromise : Promise {
  var value: Any? = null
  var rejection: String? = null
  var settled = false

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String?, message: String?) {
    rejection = code
    settled = true
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
}
