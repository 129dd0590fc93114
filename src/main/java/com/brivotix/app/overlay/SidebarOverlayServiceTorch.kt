/*
 * Turns the device flashlight on and off and sets its brightness for the sidebar overlay, keeping
 * the torch state, camera id and intensity on the service object. The public entry points
 * (setTorchEnabled, applyTorchIntensity and the two dock starters) look up a flash-capable camera,
 * then send the stored intensity to the hardware through applyTorchHardwareStrength. The tool icon
 * tint and the dock are only updated after the camera call succeeds. The intensity fraction always
 * stays between TORCH_MIN_INTENSITY_FRACTION and 1, and applyTorchIntensity saves it to shared
 * preferences.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.widget.Toast
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

/**
 * Lowest intensity fraction that can be stored; on on/off-only hardware a fraction exactly at this
 * value leaves the torch off.
 */
internal const val TORCH_MIN_INTENSITY_FRACTION = 0.12f

private val TORCH_ACTIVE_ICON_COLOR = Color.parseColor("#FFC107")

/**
 * On API 33+, reads the camera's maximum strength level, defaulting to 1 when it is not reported;
 * hardware with one level or fewer is just switched on or off.
 */
private fun applyTorchHardwareStrength(
    service: SidebarOverlayService,
    cm: CameraManager,
    torchCameraId: String,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val chars = cm.getCameraCharacteristics(torchCameraId)
        val maxLv = chars.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
        if (maxLv <= 1) {
            cm.setTorchMode(torchCameraId, service.torchIntensityFraction > TORCH_MIN_INTENSITY_FRACTION)
            return
        }
        // Map the fraction above the minimum onto the hardware strength levels 1..maxLv.
        val t = service.torchIntensityFraction
        val t0 = TORCH_MIN_INTENSITY_FRACTION
        // Example: maxLv 5 and t 0.56 give norm (0.44 / 0.88) = 0.5 and level 1 + 0.5 × 4 = 3; t
        // 0.12 gives level 1 and t 1.0 gives level 5.
        val norm = ((t - t0) / (1f - t0)).coerceIn(0f, 1f)
        val level = (1 + norm * (maxLv - 1)).roundToInt().coerceIn(1, maxLv)
        cm.turnOnTorchWithStrengthLevel(torchCameraId, level)
    } else {
        // Before API 33 there is no strength control, so the fraction only decides on or off.
        cm.setTorchMode(torchCameraId, service.torchIntensityFraction > 0.14f)
    }
}

internal fun applyTorchIntensity(
    service: SidebarOverlayService,
    fraction: Float,
    persist: Boolean = true,
) {
    // The value is clamped before it is saved, so out-of-range input from a slider is stored at
    // the limits.
    service.torchIntensityFraction = fraction.coerceIn(TORCH_MIN_INTENSITY_FRACTION, 1f)
    if (persist) {
        service.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit()
            .putFloat("torch_intensity_fraction", service.torchIntensityFraction)
            .apply()
    }
    // When the torch is off, only the stored value changes; the next setTorchEnabled(true) applies
    // it, and camera errors here leave the torch as it was.
    if (service.torchEnabled) {
        val cm = service.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        val id = ensureTorchCameraId(service) ?: return
        try {
            applyTorchHardwareStrength(service, cm, id)
        } catch (_: Exception) {
        }
    }
    // Runs whether or not the hardware call succeeded, so the beam UI matches the stored fraction.
    service.updateTorchBeamClipUi()
}

/**
 * A second tap while the dock is showing closes it; taps are ignored during a dock or panel
 * transition or while any other dock is open.
 */
internal fun beginTorchFromOverlay(service: SidebarOverlayService) {
    if (service.torchDockView != null) {
        service.hideTorchDock()
        return
    }
    if (service.torchDockTransitioning || service.expandedTransitioning) return
    if (service.coinFlipOverlayView != null ||
        service.brightnessDockView != null ||
        service.mediaControllerDockView != null ||
        service.timerDockView != null ||
        service.compassDockView != null
    ) {
        return
    }
    // The dock only opens once the torch has actually turned on.
    if (!setTorchEnabled(service, true)) {
        Toast.makeText(service, "Torch unavailable on this device", Toast.LENGTH_SHORT).show()
        return
    }
    service.showTorchDock()
}

/**
 * Caches the first camera id that reports a flash unit; when none is found the cache stays null,
 * so the next call scans again.
 */
private fun ensureTorchCameraId(service: SidebarOverlayService): String? {
    service.torchCameraId?.let { return it }
    val cm = service.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return null
    for (id in cm.cameraIdList) {
        val chars = cm.getCameraCharacteristics(id)
        if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
            service.torchCameraId = id
            return id
        }
    }
    service.torchCameraId = null
    return null
}

internal fun releaseTorch(service: SidebarOverlayService) {
    if (!service.torchEnabled) return
    setTorchEnabled(service, false)
}

/**
 * Returns false without touching torchEnabled or the tint when the camera service, a flash camera
 * or the camera call is missing or fails.
 */
internal fun setTorchEnabled(service: SidebarOverlayService, enabled: Boolean): Boolean {
    val cm = service.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
    val id = ensureTorchCameraId(service) ?: return false
    return try {
        if (enabled) {
            // Turning on goes through the strength mapping, so the saved intensity is used instead
            // of full brightness.
            applyTorchHardwareStrength(service, cm, id)
        } else {
            cm.setTorchMode(id, false)
        }
        service.torchEnabled = enabled
        updateTorchToolTint(service)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Unlike beginTorchFromOverlay, this also closes the dock during its transition and does not check
 * whether other docks are open.
 */
internal fun toggleTorchFromTool(service: SidebarOverlayService) {
    if (service.torchDockView != null || service.torchDockTransitioning) {
        service.hideTorchDock()
        return
    }
    if (!setTorchEnabled(service, true)) {
        Toast.makeText(service, "Torch unavailable on this device", Toast.LENGTH_SHORT).show()
        return
    }
    service.showTorchDock()
}

internal fun updateTorchToolTint(service: SidebarOverlayService) {
    // Does nothing until the tool view exists; callers set the tint again after changing
    // torchEnabled.
    val tv = service.torchToolView ?: return
    if (service.torchEnabled) {
        tv.setColorFilter(TORCH_ACTIVE_ICON_COLOR, PorterDuff.Mode.SRC_IN)
        tv.contentDescription = "Turn off torch"
    } else {
        tv.setColorFilter(service.overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        tv.contentDescription = "Torch"
    }
}
