/*
 * Accepts ACTION_SEND and ACTION_SEND_MULTIPLE intents and saves them through PocketStore on a
 * background thread. It then shows a result toast on the main thread and finishes; any other
 * intent finishes at once. Both the first launch and onNewIntent take the same path.
 */
package com.brivotix.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class ShareReceiverActivity : android.app.Activity() {
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that it applies when the window is created.
    setTheme(R.style.Theme_SidePlus_ShareReceiver)
    super.onCreate(savedInstanceState)
    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later calls to getIntent return the newest share.
    setIntent(intent)
    handleIntent(intent)
  }

  /** Calls [finish] without letting an exception escape. */
  private fun finishSafely() {
    try {
      finish()
    } catch (_: Exception) {
    }
  }

  private fun handleIntent(intent: Intent?) {
    if (intent == null) {
      finishSafely()
      return
    }
    val action = intent.action ?: ""
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
      finishSafely()
      return
    }
    // The save runs off the main thread; its result comes back to the main thread through
    // mainHandler.
    Thread { saveSharedIntent(this, intent) }.start()
  }

  companion object {
    private fun saveSharedIntent(activity: ShareReceiverActivity, intent: Intent) {
      val saved =
        try {
          val ctx = activity.applicationContext
          // A disabled store or an exception counts as not saved.
          if (PocketStore.isEnabled(ctx)) PocketStore.addFromShare(ctx, intent) else false
        } catch (_: Exception) {
          false
        }
      activity.mainHandler.post { showShareToast(activity, saved) }
    }

    private fun showShareToast(activity: ShareReceiverActivity, saved: Boolean) {
      try {
        val ctx = activity.applicationContext
        // Whether the store is enabled is checked again here and takes priority over the saved
        // flag.
        when {
          !PocketStore.isEnabled(ctx) -> {
            Toast.makeText(activity, activity.getString(R.string.share_pocket_disabled), Toast.LENGTH_SHORT).show()
          }

          saved -> {
            Toast.makeText(activity, activity.getString(R.string.share_saved_to_pocket), Toast.LENGTH_SHORT).show()
          }

          else -> {
            Toast.makeText(activity, activity.getString(R.string.share_pocket_failed), Toast.LENGTH_SHORT).show()
          }
        }
      } catch (_: Exception) {
      } finally {
        // The activity finishes whatever the outcome, even if showing the toast throws.
        activity.finishSafely()
      }
    }
  }
}
