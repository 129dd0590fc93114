/*
 * Holds at most one MediaProjection granted by the user and uses it to capture a single frame of
 * the default display into a PNG file in the app's cache directory. setProjection must run first,
 * and captureDisplayToPngFile returns null while no projection is held. A capture mirrors the
 * display into a VirtualDisplay drawn onto an ImageReader's surface. A private HandlerThread then
 * turns the first frame into a Bitmap and releases the waiting caller through a CountDownLatch.
 * The projection field is the shared state, and setProjection, clearProjection, hasProjection and
 * the stop callback all change or read it under this object's monitor.
 */
package com.brivotix.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object ScreenCaptureManager {
    /**
     * The active projection, or null; it is written only while holding this object's lock.
     */
    private var projection: MediaProjection? = null

    fun setProjection(
        resultCode: Int,
        data: Intent,
        app: Application,
    ) {
        synchronized(this) {
            // Stops any earlier projection before taking the new one, so only one is ever live.
            clearProjection()
            val mpm = app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projection = mpm.getMediaProjection(resultCode, data)
            // When the system or user stops this projection, the state is cleared. The identity
            // check keeps a late onStop from an older projection from wiping a newer one set since
            // then.
            projection?.let { mp ->
                mp.registerCallback(
                    object : MediaProjection.Callback() {
                        override fun onStop() {
                            synchronized(this@ScreenCaptureManager) {
                                // The qualified this locks the manager object, not the Callback
                                // instance.
                                if (projection === mp) clearProjection()
                            }
                        }
                    },
                    Handler(Looper.getMainLooper()),
                )
            }
        }
    }

    fun clearProjection() {
        synchronized(this) {
            try {
                // A throwing stop is ignored so that the field is still reset below.
                projection?.stop()
            } catch (_: Exception) {
            }
            projection = null
        }
    }

    fun hasProjection(): Boolean = synchronized(this) { projection != null }

    /**
     * Copies the first plane into a Bitmap as wide as the padded row, then crops it to the real
     * width.
     */
    private fun imageToBitmap(
        image: Image,
        width: Int,
        height: Int,
    ): Bitmap {
        val plane = image.planes[0]
        // duplicate shares the pixel data but has its own position, so rewinding it leaves the
        // Image's buffer untouched.
        val buf = plane.buffer.duplicate()
        // Clamping the stride to at least 1 keeps the division below from dividing by zero.
        val pixelStride = if (plane.pixelStride < 1) 1 else plane.pixelStride
        // Example: width 1080, pixelStride 4, rowStride 4352 gives rowPadding 32 and bmpW 1088,
        // which is then cropped back to 1080.
        val rowPadding = plane.rowStride - pixelStride * width
        val bmpW = width + rowPadding / pixelStride
        val bitmap = Bitmap.createBitmap(bmpW, height, Bitmap.Config.ARGB_8888)
        buf.rewind()
        bitmap.copyPixelsFromBuffer(buf)
        // With no padding the bitmap is already the exact size, so there is nothing to crop.
        if (rowPadding == 0) return bitmap
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height)
        bitmap.recycle()
        return cropped
    }

    /**
     * Returns the PNG's absolute path, or null if there is no projection, the display size is not
     * positive, creating the virtual display throws, no frame arrives within two seconds, or
     * writing fails.
     */
    fun captureDisplayToPngFile(ctx: Context): String? {
        val mp = projection ?: return null
        val app = ctx.applicationContext
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi
        if (width <= 0 || height <= 0) return null
        val thread = HandlerThread("sideplus-cap")
        thread.start()
        val handler = Handler(thread.looper)
        val latch = CountDownLatch(1)
        val resultBitmap = AtomicReference<Bitmap?>(null)
        val errorRef = AtomicReference<Exception?>(null)
        // The reader matches the real display size and RGBA_8888, the layout imageToBitmap copies
        // byte for byte.
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener(
            ScreenCaptureImageListener(resultBitmap, width, height, errorRef, latch),
            handler,
        )
        var virtualDisplay: VirtualDisplay? = null
        try {
            // AUTO_MIRROR copies the default display onto the reader's surface; each frame drawn
            // there fires the listener on the capture thread.
            virtualDisplay =
                mp.createVirtualDisplay(
                    "sideplus-screencap",
                    width,
                    height,
                    density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.surface,
                    null,
                    handler,
                )
        } catch (e: Exception) {
            errorRef.set(e)
            imageReader.close()
            thread.quitSafely()
            return null
        }
        try {
            // The wait is capped at 2 seconds; on a timeout or an interrupt the code falls
            // through, and an empty resultBitmap then yields null.
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
        }
        // The display and reader are released before reading the result so no further frames are
        // delivered; errors while releasing are ignored.
        try {
            virtualDisplay?.release()
        } catch (_: Exception) {
        }
        try {
            imageReader.close()
        } catch (_: Exception) {
        }
        thread.quitSafely()
        val bmp = resultBitmap.get() ?: return null
        return try {
            // The millisecond timestamp keeps repeated captures from overwriting each other.
            val file = File(app.cacheDir, "sideplus_full_${System.currentTimeMillis()}.png")
            // PNG is lossless, so Android ignores the quality value of 92.
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 92, out)
            }
            // The bitmap is recycled on both the success and the failure path.
            bmp.recycle()
            file.absolutePath
        } catch (e: Exception) {
            errorRef.set(e)
            bmp.recycle()
            null
        }
    }

    /**
     * Takes the newest image, converts it and stores the Bitmap, putting any exception into
     * errorRef. The finally block always closes the image and counts the latch down, even when no
     * image was available, so the waiting capture wakes on the first callback. A later callback
     * replaces the stored bitmap.
     */
    @JvmStatic
    fun handleImageAvailable(
        resultBitmap: AtomicReference<Bitmap?>,
        width: Int,
        height: Int,
        errorRef: AtomicReference<Exception?>,
        latch: CountDownLatch,
        imageReader: ImageReader,
    ) {
        var img: Image? = null
        try {
            img = imageReader.acquireLatestImage()
            if (img != null) {
                resultBitmap.set(imageToBitmap(img, width, height))
            }
        } catch (e: Exception) {
            errorRef.set(e)
        } finally {
            img?.close()
            latch.countDown()
        }
    }
}
