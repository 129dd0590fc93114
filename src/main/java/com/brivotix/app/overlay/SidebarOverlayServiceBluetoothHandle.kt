/*
 * Shows a small Bluetooth handle that morphs out of the collapsed sidebar strip while a Bluetooth
 * device is connected, with an icon and a battery gauge. A broadcast receiver and a
 * self-rescheduling 2000 ms tick both lead back to syncBluetoothHandle, which refreshes a
 * connection snapshot (adapter state, profile states, bonded devices probed by reflection) and
 * then shows or hides the handle. Showing also starts the tick and a one-shot auto-hide timer.
 * Once that timer fires, the handle stays hidden until a broadcast reports a new connection or the
 * device disconnects. All visibility changes go through setBluetoothHandleActive, which either
 * snaps or animates bluetoothHandleMorph between 0 and 1, and that morph value sets when content
 * is attached, when the drawable swaps and how opaque the content is.
 */
package com.brivotix.app.overlay

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The battery-level broadcast action and its extra, written as literal strings and matched in the
 * receiver.
 */
private const val ACTION_BT_BATTERY_LEVEL = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
private const val EXTRA_BT_BATTERY_LEVEL = "android.bluetooth.device.extra.BATTERY_LEVEL"
/**
 * Keys passed to BluetoothDevice.getMetadata by reflection in metadataBatteryPercent; the left and
 * right keys are tried before the main key.
 */
private const val METADATA_UNTETHERED_LEFT_BATTERY = 10
private const val METADATA_UNTETHERED_RIGHT_BATTERY = 11
private const val METADATA_MAIN_BATTERY = 18

/**
 * Decides the handle state. Blocking service conditions are checked first, then the snapshot is
 * refreshed, then connection and auto-hide state are checked in that order.
 */
@Suppress("DEPRECATION")
internal fun SidebarOverlayService.syncBluetoothHandle() {
    // Returns without changing any state, so a later call has to run the sync again.
    if (shouldDeferCollapsedHandleChromeSync()) {
        return
    }
    // Any one of these conditions hides the handle at once, with snap = true and no animation.
    if (!bluetoothHandleEnabled || !hasOverlayAccess() ||
        !isSidebarServiceEnabled || expanded || expandedTransitioning ||
        brightnessDockView != null || mediaControllerDockView != null || timerDockView != null ||
        coinFlipOverlayView != null || compassDockView != null || torchDockView != null ||
        audioFlowDockView != null
    ) {
        // The handle is marked auto-hidden only when a dock or the expanded panel causes the hide
        // and the handle was visible or mid-morph. For example, opening the timer dock at morph
        // 0.5 sets the flag, so closing the dock leaves the handle hidden at the auto-hidden
        // check. Disabling the handle or losing overlay access does not set it.
        if ((brightnessDockView != null || mediaControllerDockView != null || timerDockView != null ||
                coinFlipOverlayView != null || compassDockView != null || torchDockView != null ||
                audioFlowDockView != null || expanded || expandedTransitioning) &&
            (bluetoothHandleShowing || bluetoothHandleMorph > 0.01f)
        ) {
            bluetoothHandleAutoHidden = true
            cancelBluetoothHandleAutoHide()
        }
        stopBluetoothHandleTick()
        setBluetoothHandleActive(active = false, snap = true)
        return
    }

    // Must run before bluetoothDeviceConnected is read, because the snapshot is what updates that
    // field here.
    refreshBluetoothConnectionSnapshot()
    // Whether later shows and hides animate depends on this service flag at the time of the call.
    val snap = snapCollapsedHandleChromeOnly
    // On disconnect the auto-hidden flag is reset, so the next connection shows the handle again.
    if (!bluetoothDeviceConnected) {
        bluetoothHandleAutoHidden = false
        cancelBluetoothHandleAutoHide()
        stopBluetoothHandleTick()
        setBluetoothHandleActive(active = false, snap = snap)
        return
    }

    // While still connected, an auto-hidden handle stays hidden. Only a connect broadcast or a
    // disconnect clears the flag.
    if (bluetoothHandleAutoHidden) {
        stopBluetoothHandleTick()
        setBluetoothHandleActive(active = false, snap = snap)
        return
    }

    // Scheduling the auto-hide does nothing while a timer is pending, so repeated syncs do not
    // extend the 2600 ms window.
    setBluetoothHandleActive(active = true, snap = snap)
    presentCollapsedHandleMorphChromeIfNeeded()
    startBluetoothHandleTick()
    applyBluetoothHandleOverlayState()
    scheduleBluetoothHandleAutoHide()
}

/**
 * Returns early when a receiver is already stored, so repeated calls register it only once.
 */
internal fun SidebarOverlayService.registerBluetoothHandleReceiver() {
    if (bluetoothHandleReceiver != null) {
        return
    }
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val action = intent.action ?: return
            when (action) {
                // Levels are cached only when they fall in 0..100 and the device has an address.
                // The -1 default marks a missing extra, and batteryLevelsForDevice reads this
                // cache as its last fallback.
                ACTION_BT_BATTERY_LEVEL -> {
                    val device = bluetoothDeviceFromIntent(intent)
                    val level = intent.getIntExtra(EXTRA_BT_BATTERY_LEVEL, -1)
                    val address = device?.address
                    if (level in 0..100 && !address.isNullOrBlank()) {
                        bluetoothBatteryByAddress[address] = level
                    }
                }
            }
            // Every action, including the battery broadcast, maps to a connected flag. Battery,
            // adapter-state and unknown actions give false but still trigger a sync.
            val connected = when (action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> true
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothAdapter.ACTION_STATE_CHANGED,
                -> false

                // Connected only when the reported state equals STATE_CONNECTED. A missing extra
                // defaults to disconnected.
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                -> intent.getIntExtra(
                    BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    BluetoothAdapter.STATE_DISCONNECTED,
                ) == BluetoothAdapter.STATE_CONNECTED

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                -> intent.getIntExtra(
                    BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED,
                ) == BluetoothProfile.STATE_CONNECTED

                else -> false
            }
            // State changes and the sync run on the main handler, not directly inside onReceive.
            mainHandler.post {
                // A fresh connection brings the handle back even after it auto-hid.
                if (connected) {
                    bluetoothHandleAutoHidden = false
                    cancelBluetoothHandleAutoHide()
                }
                syncBluetoothHandle()
            }
        }
    }
    val filter = IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        addAction(ACTION_BT_BATTERY_LEVEL)
    }
    // From TIRAMISU on, the receiver is registered as not exported. Older releases use the
    // overload that takes no flag.
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION", "UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        // The field is set only after registration succeeds, so after a failure it stays null and
        // a later call tries again.
        bluetoothHandleReceiver = receiver
    } catch (err: Exception) {
        // Bluetooth receiver registration is best-effort.
        bluetoothHandleReceiver = null
    }
}

/**
 * The field is cleared even if unregisterReceiver throws, so a later register call can install a
 * fresh receiver.
 */
internal fun SidebarOverlayService.unregisterBluetoothHandleReceiver() {
    val receiver = bluetoothHandleReceiver ?: return
    try {
        unregisterReceiver(receiver)
    } catch (err: Exception) {
        // Receiver may not be registered.
    }
    bluetoothHandleReceiver = null
}

/**
 * Checks BLUETOOTH_CONNECT on Android 12 (S) and later, and the legacy BLUETOOTH permission before
 * that.
 */
internal fun SidebarOverlayService.hasBluetoothHandleConnectPermission(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) ==
            PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Any exception from the service lookup gives null, which the snapshot treats the same as a
 * disabled adapter.
 */
private fun SidebarOverlayService.bluetoothAdapterOrNull(): BluetoothAdapter? {
    return try {
        getSystemService(BluetoothManager::class.java)?.adapter
    } catch (_: Exception) {
        null
    }
}

/**
 * Calls BluetoothDevice.isConnected by reflection. A missing method, a non-Boolean result or an
 * exception all count as not connected.
 */
@Suppress("DEPRECATION")
private fun BluetoothDevice.isBluetoothAclConnected(): Boolean {
    return try {
        BluetoothDevice::class.java.getMethod("isConnected").invoke(this) as? Boolean == true
    } catch (_: Exception) {
        false
    }
}

/**
 * Only the audio/video and wearable major classes count. A device with no class is not an audio
 * device.
 */
@Suppress("DEPRECATION")
private fun BluetoothDevice.isBluetoothAudioDevice(): Boolean {
    val cls = bluetoothClass ?: return false
    val major = cls.majorDeviceClass
    return major == BluetoothClass.Device.Major.AUDIO_VIDEO ||
        major == BluetoothClass.Device.Major.WEARABLE
}

/**
 * Checks headset, A2DP and, from P on, HID_DEVICE. The first profile in STATE_CONNECTED returns
 * true, and an exception on one profile moves on to the next.
 */
@Suppress("DEPRECATION")
private fun SidebarOverlayService.isAnyBluetoothProfileConnected(adapter: BluetoothAdapter): Boolean {
    val profiles = buildList {
        add(BluetoothProfile.HEADSET)
        add(BluetoothProfile.A2DP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(BluetoothProfile.HID_DEVICE)
        }
    }
    for (profile in profiles) {
        try {
            if (adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                return true
            }
        } catch (_: Exception) {
            // Ignore and try the next profile.
        }
    }
    return false
}

/**
 * Calls getMetadata(int) by reflection. A null or non-ByteArray result, or any exception, gives
 * null; otherwise the bytes are parsed.
 */
@Suppress("DEPRECATION")
private fun metadataBatteryPercent(device: BluetoothDevice, key: Int): Int? {
    return try {
        val raw = BluetoothDevice::class.java.getMethod("getMetadata", Int::class.java)
            .invoke(device, key) as? ByteArray ?: return null
        parseBluetoothBatteryBytes(raw)
    } catch (_: Exception) {
        null
    }
}

/**
 * Calls getBatteryLevel by reflection and keeps only values in 0..100, so negative values become
 * null.
 */
@Suppress("DEPRECATION")
private fun bluetoothApiBatteryPercent(device: BluetoothDevice): Int? {
    return try {
        (BluetoothDevice::class.java.getMethod("getBatteryLevel").invoke(device) as? Int)
            ?.takeIf { it in 0..100 }
    } catch (_: Exception) {
        null
    }
}

/**
 * Text is tried before the raw byte. The bytes '8','5' parse as 85. A single byte 0x37 also
 * decodes as the text "7" and gives 7, not 55. A single byte 200 fails the text parse and is out
 * of range, so the result is null.
 */
private fun parseBluetoothBatteryBytes(raw: ByteArray): Int? {
    if (raw.isEmpty()) {
        return null
    }
    val utf8 = String(raw, Charsets.UTF_8).trim()
    utf8.toIntOrNull()?.takeIf { it in 0..100 }?.let { return it }
    if (raw.size == 1) {
        // Masking with 0xFF reads the signed byte as unsigned, 0..255, before the range check.
        val v = raw[0].toInt() and 0xFF
        return v.takeIf { it in 0..100 }
    }
    return null
}

/**
 * Sources in priority order: left/right metadata, main metadata, the reflective battery API, then
 * the level cached from broadcasts.
 */
@Suppress("DEPRECATION")
private fun SidebarOverlayService.batteryLevelsForDevice(device: BluetoothDevice): List<Int> {
    val left = metadataBatteryPercent(device, METADATA_UNTETHERED_LEFT_BATTERY)
    val right = metadataBatteryPercent(device, METADATA_UNTETHERED_RIGHT_BATTERY)
    // If either earbud key has a value, the main key is not read. For example, left 80 and right
    // missing gives [80].
    if (left != null || right != null) {
        return listOfNotNull(left, right)
    }
    metadataBatteryPercent(device, METADATA_MAIN_BATTERY)?.let { return listOf(it) }
    bluetoothApiBatteryPercent(device)?.let { return listOf(it) }
    bluetoothBatteryByAddress[device.address]?.takeIf { it in 0..100 }?.let { return listOf(it) }
    return emptyList()
}

/**
 * Audio or wearable devices are preferred. If none of the given devices qualify, all of them are
 * used.
 */
private fun SidebarOverlayService.applyConnectedBluetoothBattery(connectedDevices: List<BluetoothDevice>) {
    val targets = connectedDevices.filter { it.isBluetoothAudioDevice() }.ifEmpty { connectedDevices }
    if (targets.isEmpty()) {
        bluetoothBatteryKnown = false
        return
    }
    val individualLevels = mutableListOf<Int>()
    val deviceLevels = mutableListOf<Int>()
    // A device with two or more levels adds each level to individualLevels. Every device with any
    // level adds its rounded mean to deviceLevels.
    targets.forEach { device ->
        val levels = batteryLevelsForDevice(device)
        if (levels.isEmpty()) {
            return@forEach
        }
        if (levels.size >= 2) {
            individualLevels.addAll(levels)
        }
        deviceLevels.add(levels.average().roundToInt().coerceIn(0, 100))
    }
    // Pooled earbud levels win. For example, earbuds [80, 60] plus a speaker [40] give 70 and the
    // speaker is ignored. Two speakers at 40 and 90 give 65.
    val percent = when {
        individualLevels.isNotEmpty() -> individualLevels.average()
        deviceLevels.size >= 2 -> deviceLevels.average()
        deviceLevels.isNotEmpty() -> deviceLevels.single().toDouble()
        else -> null
    }
    if (percent == null) {
        bluetoothBatteryKnown = false
        return
    }
    bluetoothBatteryKnown = true
    val fraction = (percent / 100.0).toFloat().coerceIn(0f, 1f)
    // Fractions at or above 0.97 are shown as full. So 97% becomes 1f, while 96% stays 0.96.
    bluetoothBatteryFraction = if (fraction < 0.97f) fraction else 1f
}

/**
 * Updates bluetoothDeviceConnected, the battery fields and the address cache from the adapter's
 * current state.
 */
@Suppress("DEPRECATION")
private fun SidebarOverlayService.refreshBluetoothConnectionSnapshot() {
    // Without permission, all state is reset, including the cached broadcast levels.
    if (!hasBluetoothHandleConnectPermission()) {
        bluetoothDeviceConnected = false
        bluetoothBatteryKnown = false
        bluetoothBatteryByAddress.clear()
        return
    }
    val adapter = bluetoothAdapterOrNull()
    if (adapter == null || !adapter.isEnabled) {
        bluetoothDeviceConnected = false
        bluetoothBatteryKnown = false
        bluetoothBatteryByAddress.clear()
        return
    }
    val profileConnected = try {
        isAnyBluetoothProfileConnected(adapter)
    } catch (_: SecurityException) {
        bluetoothDeviceConnected = false
        return
    }
    // If reading the bonded devices fails, the list is treated as empty.
    val bonded = try {
        adapter.bondedDevices.orEmpty()
    } catch (_: Exception) {
        emptySet<BluetoothDevice>()
    }
    val connected = bonded.filter { it.isBluetoothAclConnected() }
    // Counts as connected when any checked profile is connected or any bonded device reports an
    // ACL connection.
    bluetoothDeviceConnected = profileConnected || connected.isNotEmpty()
    if (!bluetoothDeviceConnected) {
        bluetoothBatteryKnown = false
        // While disconnected, cached levels are kept only for devices that are still bonded.
        bluetoothBatteryByAddress.keys.removeAll { addr -> bonded.none { it.address == addr } }
        return
    }
    // When a profile is connected but no bonded device reports isConnected, the battery is read
    // from bonded devices that have a cached broadcast level.
    val batteryTargets = connected.ifEmpty {
        bonded.filter { it.address in bluetoothBatteryByAddress }
    }
    applyConnectedBluetoothBattery(batteryTargets)
}

/**
 * Uses the typed getParcelableExtra from TIRAMISU on and the untyped form before it.
 */
private fun bluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }
}

/**
 * One-shot timer. It does nothing while a runnable is pending, so the hide time counts from the
 * first schedule.
 */
private fun SidebarOverlayService.scheduleBluetoothHandleAutoHide() {
    if (bluetoothHandleHideRunnable != null) {
        return
    }
    // The runnable clears its own field first so a later schedule can post again. It then marks
    // the handle auto-hidden and hides it with animation.
    bluetoothHandleHideRunnable = Runnable {
        bluetoothHandleHideRunnable = null
        bluetoothHandleAutoHidden = true
        stopBluetoothHandleTick()
        setBluetoothHandleActive(active = false, snap = false)
    }
    bluetoothHandleHideRunnable?.let {
        mainHandler.postDelayed(it, BLUETOOTH_HANDLE_VISIBLE_MS)
    }
}

private fun SidebarOverlayService.cancelBluetoothHandleAutoHide() {
    bluetoothHandleHideRunnable?.let(mainHandler::removeCallbacks)
    bluetoothHandleHideRunnable = null
}

/**
 * Every show and hide runs through here. Active either animates the morph toward 1 or jumps to 1;
 * inactive either snaps to 0 and detaches, or animates out.
 */
private fun SidebarOverlayService.setBluetoothHandleActive(active: Boolean, snap: Boolean) {
    // A locked dock morph only lets the handle change while the collapsed-handle chrome drives it.
    if (isHsuiDockMorphLocked() && !isCollapsedHandleMorphChromeActive()) {
        return
    }
    // An animated show is used only when snap is false and the morph is still below 0.99.
    // Otherwise any running animator is dropped and the morph is set to 1.
    if (active) {
        bluetoothHandleShowing = true
        restoreCollapsedStripVisualForEdgeBar()
        if (!snap && bluetoothHandleMorph < 0.99f) {
            animateBluetoothHandleMorph(1f)
            return
        }
        bluetoothHandleMorphAnimator?.cancel()
        bluetoothHandleMorphAnimator = null
        bluetoothHandleMorph = 1f
        applyBluetoothHandleLayout()
        return
    }
    // A snap hide cancels any running animator, zeroes the morph and detaches the content host in
    // one step.
    if (snap) {
        bluetoothHandleMorphAnimator?.cancel()
        bluetoothHandleMorphAnimator = null
        bluetoothHandleMorph = 0f
        bluetoothHandleShowing = false
        applyBluetoothHandleLayout()
        detachBluetoothHandleOverlay()
        return
    }
    // An animated hide starts only if the handle is showing or partly morphed. Otherwise nothing
    // changes.
    if (bluetoothHandleShowing || bluetoothHandleMorph > 0.01f) {
        animateBluetoothHandleMorph(0f)
    }
}

/**
 * Polls every 2000 ms while the handle is visible and stops itself by clearing its field instead
 * of reposting.
 */
private fun SidebarOverlayService.startBluetoothHandleTick() {
    if (bluetoothHandleTick != null) {
        return
    }
    val tick = object : Runnable {
        override fun run() {
            // The handle is hidden here only when it is disabled. When the panel is merely
            // expanded, the tick just stops.
            if (!bluetoothHandleEnabled || expanded || expandedTransitioning) {
                bluetoothHandleTick = null
                if (!bluetoothHandleEnabled) {
                    setBluetoothHandleActive(active = false, snap = true)
                }
                return
            }
            refreshBluetoothConnectionSnapshot()
            // A disconnect seen during polling resets the auto-hide state and hides the handle
            // with animation.
            if (!bluetoothDeviceConnected) {
                bluetoothHandleTick = null
                bluetoothHandleAutoHidden = false
                cancelBluetoothHandleAutoHide()
                setBluetoothHandleActive(active = false, snap = false)
                return
            }
            if (bluetoothHandleAutoHidden) {
                bluetoothHandleTick = null
                return
            }
            // Refreshes the views with the latest battery values, then reposts itself.
            applyBluetoothHandleOverlayState()
            mainHandler.postDelayed(this, 2000L)
        }
    }
    // The field is set before the first post, so a second start call is a no-op.
    bluetoothHandleTick = tick
    mainHandler.postDelayed(tick, 2000L)
}

private fun SidebarOverlayService.stopBluetoothHandleTick() {
    bluetoothHandleTick?.let(mainHandler::removeCallbacks)
    bluetoothHandleTick = null
}

/**
 * Full teardown: stops polling, cancels the pending auto-hide and snap-hides the handle.
 */
internal fun SidebarOverlayService.stopBluetoothHandle() {
    stopBluetoothHandleTick()
    cancelBluetoothHandleAutoHide()
    setBluetoothHandleActive(active = false, snap = true)
}

/**
 * Does nothing until a host exists. The icon and column are found by the tags set in
 * buildBluetoothHandleHost.
 */
private fun SidebarOverlayService.applyBluetoothHandleOverlayState() {
    val host = bluetoothHandleHost ?: return
    val reveal = bluetoothContentReveal()
    val color = bluetoothHandleContentTint()
    host.alpha = reveal
    val icon = host.findViewWithTag<ImageView>("bt_handle_icon")
    icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    icon?.alpha = reveal
    // The gauge track uses the content tint at alpha 70 of 255, and the foreground uses the full
    // tint.
    bluetoothBatteryView?.setColors(
        ColorUtils.setAlphaComponent(color, 70),
        color,
    )
    bluetoothBatteryView?.setReveal(reveal)
    bluetoothBatteryView?.setBattery(bluetoothBatteryFraction, bluetoothBatteryKnown)
    val column = host.findViewWithTag<LinearLayout>("bt_handle_column")
    val params = column?.layoutParams as? FrameLayout.LayoutParams
    // Pins the column to the docked edge with a dp(8) margin on that side only.
    if (params != null) {
        params.gravity = Gravity.CENTER_VERTICAL or
            (if (dockRight) Gravity.END else Gravity.START)
        params.marginStart = if (dockRight) 0 else dp(8)
        params.marginEnd = if (dockRight) dp(8) else 0
        column?.layoutParams = params
    }
}

/**
 * Builds a host that cannot be clicked or focused and is hidden from accessibility. Its column
 * holds the 14x17 icon above the 24x24 battery gauge, and the gauge is also stored in
 * bluetoothBatteryView.
 */
private fun SidebarOverlayService.buildBluetoothHandleHost(): FrameLayout {
    val host = FrameLayout(this).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        clipChildren = false
        clipToPadding = false
    }
    val column = LinearLayout(this).apply {
        tag = "bt_handle_column"
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    val icon = ImageView(this).apply {
        tag = "bt_handle_icon"
        setImageResource(R.drawable.ic_overlay_bluetooth)
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    val battery = EdgeBarBluetoothBatteryView(this).apply {
        tag = "bt_handle_arc"
    }
    bluetoothBatteryView = battery
    column.addView(icon, LinearLayout.LayoutParams(dp(14), dp(17)))
    column.addView(
        battery,
        LinearLayout.LayoutParams(dp(24), dp(24)).apply {
            topMargin = dp(26)
        },
    )
    host.addView(
        column,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER
        },
    )
    return host
}

internal fun SidebarOverlayService.attachBluetoothHandleOverlay() {
    // Content is attached only once the morph reaches 0.38. Below that, any existing host is
    // detached.
    if (bluetoothHandleMorph < BLUETOOTH_CONTENT_ATTACH_MORPH) {
        detachBluetoothHandleOverlay()
        return
    }
    val frame = collapsedStrip ?: return
    // Content goes into collapsedStripVisual when that view is a FrameLayout, otherwise into the
    // strip itself.
    val contentParent = collapsedStripVisual as? FrameLayout ?: frame
    val host = bluetoothHandleHost ?: buildBluetoothHandleHost().also {
        bluetoothHandleHost = it
    }
    val hostParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
    )
    // The cached host is moved into the current parent if it sits elsewhere. Otherwise only its
    // layout params are reset.
    if (host.parent !== contentParent) {
        (host.parent as? FrameLayout)?.removeView(host)
        contentParent.addView(host, hostParams)
    } else {
        host.layoutParams = hostParams
    }
    applyBluetoothHandleOverlayState()
    host.visibility = View.VISIBLE
    // The host is mirrored horizontally when the handle drawable is in use (morph at least 0.22)
    // and the dock is on the right.
    host.scaleX = if (usesBluetoothHandleDrawable() && dockRight) -1f else 1f
    // Download and media progress views are hidden while the Bluetooth content is attached.
    edgeBarDownloadProgressView?.visibility = View.INVISIBLE
    edgeBarMediaProgressView?.visibility = View.INVISIBLE
}

/**
 * Drops both view references, so the next attach builds a fresh host and battery view.
 */
internal fun SidebarOverlayService.detachBluetoothHandleOverlay() {
    bluetoothHandleHost?.let { host ->
        host.animate().cancel()
        host.scaleX = 1f
        host.scaleY = 1f
        (host.parent as? FrameLayout)?.removeView(host)
    }
    bluetoothHandleHost = null
    bluetoothBatteryView = null
    // The media progress view is shown again only when that feature is on and the panel is not
    // expanded or expanding.
    if (mediaEdgeProgressEnabled) {
        edgeBarMediaProgressView?.visibility = if (!expanded && !expandedTransitioning) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}

/**
 * If the morph is already within 0.01 of the target, it is set directly and the end-of-morph work
 * runs without an animator.
 */
private fun SidebarOverlayService.animateBluetoothHandleMorph(target: Float) {
    val from = bluetoothHandleMorph
    if (abs(from - target) < 0.01f) {
        bluetoothHandleMorph = target
        when {
            target <= 0.01f -> {
                bluetoothHandleShowing = false
                detachBluetoothHandleOverlay()
                resetCollapsedHandleVisualAfterMorph()
                restoreCollapsedChromeAfterMorphEnd()
            }
            else -> applyBluetoothHandleLayout()
        }
        return
    }
    // Morphing out clears bluetoothHandleShowing at the start, not at the end.
    val morphingOut = target < from
    if (morphingOut) {
        bluetoothHandleShowing = false
    }
    bluetoothHandleMorphAnimator?.cancel()
    // The shell extents are captured at the larger of the start and target morph values.
    if (!useOldDock) {
        // Capture the shell extents at the larger of the two morph values.
        captureHsuiCollapsedHandleMorphShellExtents(if (from < target) target else from)
    }
    // Runs for 520 ms and writes bluetoothHandleMorph on every frame, then presents the frame
    // through the path selected by useOldDock.
    val animator = ValueAnimator.ofFloat(from, target).apply {
        duration = 520L
        interpolator = bluetoothHandleMorphInterpolator
        addUpdateListener { anim ->
            val value = anim.animatedValue as Float
            bluetoothHandleMorph = value
            if (!useOldDock) {
                presentHsuiCollapsedHandleMorphFrame(value, morphingOut)
            } else {
                presentCollapsedHandleMorphChromeIfNeeded()
            }
        }
        addListener(object : AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel. This flag keeps a cancelled
            // animator from running the end-of-morph work or overwriting the morph set by its
            // replacement.
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                bluetoothHandleMorphAnimator = null
                bluetoothHandleMorph = target
                if (!useOldDock) {
                    endHsuiCollapsedHandleMorphShell()
                }
                when {
                    target <= 0.01f -> {
                        bluetoothHandleShowing = false
                        detachBluetoothHandleOverlay()
                        resetCollapsedHandleVisualAfterMorph()
                        restoreCollapsedChromeAfterMorphEnd()
                    }
                    else -> applyBluetoothHandleLayout()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                bluetoothHandleMorphAnimator = null
                if (!useOldDock) {
                    endHsuiCollapsedHandleMorphShell()
                }
            }
        })
    }
    bluetoothHandleMorphAnimator = animator
    animator.start()
}

/**
 * The Bluetooth handle shares the download-progress handle layout.
 */
internal fun SidebarOverlayService.applyBluetoothHandleLayout() {
    applyDownloadProgressHandleLayout()
}

/**
 * Quadratic ease-out after the morph passes 0.42. At t ≤ 0.42 the result is 0; at t = 0.71 the
 * normalized value is 0.5, giving 1 − 0.25 = 0.75; at t = 1 the result is 1.
 */
@Suppress("MagicNumber")
private fun SidebarOverlayService.bluetoothContentReveal(): Float {
    val t = bluetoothHandleMorph
    return 1f - (1f - ((t - BLUETOOTH_CONTENT_REVEAL_START) / (1f - BLUETOOTH_CONTENT_REVEAL_START)).coerceIn(0f, 1f)).let { it * it }
}

internal fun SidebarOverlayService.usesBluetoothHandleDrawable(): Boolean =
    bluetoothHandleMorph >= BLUETOOTH_DRAWABLE_SWAP_MORPH

/**
 * The background is made fully opaque before the contrast is measured. A tint below a 2.2 contrast
 * ratio is replaced based on the background's luminance.
 */
private fun SidebarOverlayService.bluetoothHandleContentTint(): Int {
    val bg = ColorUtils.setAlphaComponent(overlayBackgroundColor(), 255)
    val tint = overlayToolIconTint()
    // Fall back to near-black or white when the tool tint lacks contrast.
    return if (ColorUtils.calculateContrast(tint, bg) >= 2.2f) {
        tint
    } else if (ColorUtils.calculateLuminance(bg) > 0.45) {
        Color.parseColor("#111111")
    } else {
        Color.WHITE
    }
}

internal const val BLUETOOTH_DOCK_WIDTH_DP = 44
internal const val BLUETOOTH_DOCK_HEIGHT_DP = 200
/**
 * The thresholds rise in order: drawable swap 0.22, content attach 0.38, reveal start 0.42. So the
 * drawable swaps first, then the host attaches while still transparent, and only then fades in.
 */
private const val BLUETOOTH_HANDLE_VISIBLE_MS = 2600L
private const val BLUETOOTH_DRAWABLE_SWAP_MORPH = 0.22f
private const val BLUETOOTH_CONTENT_ATTACH_MORPH = 0.38f
private const val BLUETOOTH_CONTENT_REVEAL_START = 0.42f
/**
 * Ease-out curve shared by every morph animation.
 */
private val bluetoothHandleMorphInterpolator = PathInterpolator(0.16f, 1f, 0.3f, 1f)
