package com.brivotix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream

class SidePlusScreenCaptureModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val REQ_MEDIA = 9912
        /**
         * Held in the companion, so all instances of this module share it. requestProjection sets
         * it and the activity listener clears it, which allows only one permission flow at a time.
         */
        @Volatile
        private var permissionPromise: Promise? = null

        /** SharedPreferences holding pending auto crop / summarizer capture paths (absolute file paths). */
        const val PREFS_CAPTURE = "sideplus_capture"
        const val KEY_PENDING_AUTOCROP = "pending_autocrop_path"
        const val KEY_PENDING_SUMMARIZER = "pending_summarizer_path"
    }

    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            // Results for other request codes are ignored. So are results that arrive when no
            // promise is pending.
            if (requestCode != REQ_MEDIA) return
            val p = permissionPromise ?: return
            // Cleared before resolving so the promise is settled once and a new requestProjection
            // can start.
            permissionPromise = null
            // A denied or cancelled dialog resolves false rather than rejecting.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScreenCaptureManager.setProjection(resultCode, data, activity.application)
                p.resolve(true)
            } else {
                p.resolve(false)
            }
        }
    }

    init {
        // Paired with the removal in invalidate, so a torn-down module stops receiving activity
        // results.
        reactContext.addActivityEventListener(activityListener)
    }

    override fun getName() = "SidePlusScreenCapture"

    override fun invalidate() {
        reactContext.removeActivityEventListener(activityListener)
        super.invalidate()
    }

    @ReactMethod
    fun hasProjection(promise: Promise) {
        promise.resolve(ScreenCaptureManager.hasProjection())
    }

    /**
     * Prefers the accessibility service capture (API 31+) when the service is running.
     * Falls back to MediaProjection capture if the service is off or returns no path.
     */
    @ReactMethod
    fun captureFullDisplayToCache(promise: Promise) {
        // The promise is settled once: either with the service's path or by the MediaProjection
        // fallback.
        reactContext.runOnUiQueueThread {
            val a11y = SidePlusAccessibilityService.instance
            // Both conditions must hold. Below API 31 the service is skipped even when it is
            // running.
            if (a11y != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                a11y.captureDisplayToPngAsync { path ->
                    if (path != null) {
                        promise.resolve("file://$path")
                    } else {
                        // A null path from the service starts a second capture attempt through
                        // MediaProjection.
                        captureViaMediaProjectionAsync(promise)
                    }
                }
            } else {
                captureViaMediaProjectionAsync(promise)
            }
        }
    }

    private fun captureViaMediaProjectionAsync(promise: Promise) {
        // The blocking capture runs on a new thread. Its result or exception is posted back to the
        // UI queue thread.
        Thread {
            try {
                val path = ScreenCaptureManager.captureDisplayToPngFile(reactContext)
                reactContext.runOnUiQueueThread { resolveCapturePath(promise, path) }
            } catch (e: Exception) {
                reactContext.runOnUiQueueThread { rejectCapture(promise, e) }
            }
        }.start()
    }

    private fun resolveCapturePath(promise: Promise, path: String?) {
        promise.resolve(path?.let { "file://$it" })
    }

    private fun rejectCapture(promise: Promise, e: Exception) {
        promise.reject("E_CAPTURE", e.message, e)
    }

    @ReactMethod
    fun requestProjection(promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "No activity")
            return
        }
        // A second concurrent request is rejected here. Overwriting the stored promise would leave
        // the first one never settled.
        if (permissionPromise != null) {
            promise.reject("E_BUSY", "Permission flow already active")
            return
        }
        permissionPromise = promise
        val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The outcome arrives in activityListener, matched by REQ_MEDIA.
        activity.startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MEDIA)
    }

    @ReactMethod
    fun isAccessibilityServiceEnabled(promise: Promise) {
        promise.resolve(SidePlusAccessibilityService.isEnabledInSettings(reactApplicationContext))
    }

    @ReactMethod
    fun openAccessibilitySettings() {
        try {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. Any
            // failure is swallowed, and with no promise JS gets no feedback.
            reactApplicationContext.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        } catch (_: Exception) { }
    }

    /** Returns the pending auto crop capture path as file://, then clears it. */
    @ReactMethod
    fun consumePendingCapturePath(promise: Promise) {
        val prefs = reactContext.getSharedPreferences(PREFS_CAPTURE, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_AUTOCROP, null)
        // The key is removed whether or not it held a value, so a second call returns null.
        prefs.edit().remove(KEY_PENDING_AUTOCROP).apply()
        promise.resolve(path?.let { "file://$it" })
    }

    /** Returns the pending Summarizer capture path as file://, then clears it. */
    @ReactMethod
    fun consumePendingSummarizerCapturePath(promise: Promise) {
        val prefs = reactContext.getSharedPreferences(PREFS_CAPTURE, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_SUMMARIZER, null)
        prefs.edit().remove(KEY_PENDING_SUMMARIZER).apply()
        promise.resolve(path?.let { "file://$it" })
    }

    /**
     * Crops the image file at path to (x,y,w,h) into a new PNG in the cache dir.
     * Returns its path as file://, or null if nothing could be cropped.
     */
    @ReactMethod
    fun cropImageFile(path: String, x: Int, y: Int, w: Int, h: Int, promise: Promise) {
        Thread {
            try {
                val file = File(path.removePrefix("file://"))
                // A missing file or a non-positive size resolves null instead of rejecting.
                if (!file.exists() || w <= 0 || h <= 0) {
                    reactContext.runOnUiQueueThread { promise.resolve(null) }
                    return@Thread
                }
                // A bounds-only decode reads the dimensions without allocating pixels. An
                // unreadable file leaves non-positive sizes, which are caught below.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                val fw = opts.outWidth
                val fh = opts.outHeight
                if (fw <= 0 || fh <= 0) {
                    reactContext.runOnUiQueueThread { promise.resolve(null) }
                    return@Thread
                }
                // Clamp crop rect to image bounds
                val sx = x.coerceIn(0, fw - 1)
                val sy = y.coerceIn(0, fh - 1)
                val sw = w.coerceAtMost(fw - sx)
                val sh = h.coerceAtMost(fh - sy)
                if (sw <= 0 || sh <= 0) {
                    reactContext.runOnUiQueueThread { promise.resolve(null) }
                    return@Thread
                }
                // Only the clamped rectangle is decoded. The decoder is recycled as soon as the
                // region is read.
                val decoder = BitmapRegionDecoder.newInstance(file.absolutePath, false)
                val cropped = decoder.decodeRegion(Rect(sx, sy, sx + sw, sy + sh), null)
                decoder.recycle()
                if (cropped == null) {
                    reactContext.runOnUiQueueThread { promise.resolve(null) }
                    return@Thread
                }
                // Named by timestamp, so each crop writes a new file and earlier ones stay in the
                // cache dir.
                val outFile = File(reactContext.cacheDir, "autocrop_native_${System.currentTimeMillis()}.png")
                // PNG is lossless, so the quality argument of 100 has no effect.
                FileOutputStream(outFile).use { out -> cropped.compress(Bitmap.CompressFormat.PNG, 100, out) }
                cropped.recycle()
                reactContext.runOnUiQueueThread { promise.resolve("file://${outFile.absolutePath}") }
            } catch (e: Exception) {
                // Any failure, including a decoder or write error, rejects with E_CROP.
                reactContext.runOnUiQueueThread { promise.reject("E_CROP", e.message, e) }
            }
        }.start()
    }
}
