package com.brivotix.app

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivotix.app.overlay.AppLibraryShortcut
import com.brivotix.app.overlay.AudioFlowProcessingOrbitView
import com.brivotix.app.overlay.CollapsedChromeMode
import com.brivotix.app.overlay.CutoutHitCircleHost
import com.brivotix.app.overlay.EdgeBarBluetoothBatteryView
import com.brivotix.app.overlay.EdgeBarDownloadProgressView
import com.brivotix.app.overlay.EdgeBarMediaProgressView
import com.brivotix.app.overlay.VolumeSliderStreamKind
import com.brivotix.app.overlay.ScuttleRunEngine
import com.brivotix.app.overlay.ScuttleRunView
import com.brivotix.app.overlay.animateHsuiUnifiedShellExpandIn
import com.brivotix.app.overlay.animateHsuiUnifiedShellExpandOut
import com.brivotix.app.overlay.animateNewDockExpandInMorph
import com.brivotix.app.overlay.animateNewDockExpandOutMorph
import com.brivotix.app.overlay.applyDockSideForOrientation
import com.brivotix.app.overlay.applyHsuiOverlayWindowEdgeChrome
import com.brivotix.app.overlay.applyHsuiUnifiedShellAtT
import com.brivotix.app.overlay.applyMorphStripDrawable
import com.brivotix.app.overlay.attachFeedFlagsOverlay
import com.brivotix.app.overlay.beginAgentFromOverlay
import com.brivotix.app.overlay.attachEdgeBarMediaProgressOverlay
import com.brivotix.app.overlay.beginMediaControllerFromOverlay
import com.brivotix.app.overlay.beginBrightnessFromOverlay
import com.brivotix.app.overlay.beginScreenCaptureFromTool
import com.brivotix.app.overlay.beginCoinFlipFromOverlay
import com.brivotix.app.overlay.beginCompassFromOverlay
import com.brivotix.app.overlay.collapsedChromeMode
import com.brivotix.app.overlay.collapsedHandleHeightPx
import com.brivotix.app.overlay.collapsedHandleWidthPx
import com.brivotix.app.overlay.collapsedHandleWindowYpx
import com.brivotix.app.overlay.dismissNewAppLibraryForDockCollapse
import com.brivotix.app.overlay.hideBump
import com.brivotix.app.overlay.formatTimerRemaining
import com.brivotix.app.overlay.hideVolumeSliderWindowImmediately
import com.brivotix.app.overlay.hsuiOverlayWindowXpx
import com.brivotix.app.overlay.isCaffeineEnabled
import com.brivotix.app.overlay.launchExternalApp
import com.brivotix.app.overlay.lucentBarFillColor
import com.brivotix.app.overlay.lucentCapsuleFillColor
import com.brivotix.app.overlay.newDockEdgeAlignedWindowYpx
import com.brivotix.app.overlay.newDockExpandedOverlayHeightPx
import com.brivotix.app.overlay.newDockExpandedOverlayWindowWidthPx
import com.brivotix.app.overlay.playDockToolTapSfx
import com.brivotix.app.overlay.registerBluetoothHandleReceiver
import com.brivotix.app.overlay.removeCutoutMediaChrome
import com.brivotix.app.overlay.restoreTimerFromPrefs
import com.brivotix.app.overlay.revealHsuiCollapsedEdgeBar
import com.brivotix.app.overlay.runLaunchLibraryCollapseIfReady
import com.brivotix.app.overlay.scheduleCaptureClipboardWhenDockOpens
import com.brivotix.app.overlay.scheduleExpandedDockPrewarmWhenIdle
import com.brivotix.app.overlay.scheduleVolumeSliderOrientationResync
import com.brivotix.app.overlay.shouldUseHsuiUnifiedShell
import com.brivotix.app.overlay.startAudioFlow
import com.brivotix.app.overlay.stopEdgeBarMediaProgress
import com.brivotix.app.overlay.syncBluetoothHandle
import com.brivotix.app.overlay.syncDownloadProgressHandle
import com.brivotix.app.overlay.syncNewAppLibraryLayerOrder
import com.brivotix.app.overlay.timerRemainingMs
import com.brivotix.app.overlay.tearDownVolumeSliderOnSleep
import com.brivotix.app.overlay.toggleNewAppLibraryPanel
import com.brivotix.app.overlay.tryOpenMediaControllerFromEdgeSwipe
import com.brivotix.app.overlay.unregisterBluetoothHandleReceiver
import com.brivotix.app.overlay.toggleTimerFromTool
import com.brivotix.app.overlay.toggleTorchFromTool
import com.brivotix.app.overlay.toggleCounterFromTool
import com.brivotix.app.overlay.toggleColorPickerFromTool
import com.brivotix.app.overlay.toggleScuttleRunFromTool
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draws the sidebar over other apps: a collapsed edge bar that expands into the dock of tools and
 * app shortcuts. Settings come from the "sideplus_overlay" preferences that SidebarOverlayModule
 * writes; the overlay files in com.brivotix.app.overlay add the docks and transitions.
 */
class SidebarOverlayService : Service() {

    /** Passes once: a slide-in started on a pre-draw runs at most once per reveal. */
    class LayoutGate {
        var passed = false
    }

    /** One dock item of shortcuts_json: a tool by id, or an app. */
    data class ShortcutEntry(val toolId: String?, val app: AppLibraryShortcut?)

    // Window and dock views.
    val mainHandler = Handler(Looper.getMainLooper())
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    internal var overlayRoot: OverlayRootLayout? = null
    var collapsedStrip: FrameLayout? = null
    var collapsedStripVisual: View? = null
    var expandedPanel: View? = null
    var overlayTouchListener: View.OnTouchListener? = null
    var dockEditHintView: View? = null
    var dockEditModeActive = false
    var collapsedStripTouchActive = false
    var stripArmed = false
    var screenWidthPx = 0
    var dockEntries: List<ShortcutEntry> = emptyList()
    var appLibraryShortcutEntries: List<AppLibraryShortcut> = emptyList()
    val dockExpandInterpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
    val dockCollapseInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
    val dockSlideInterpolator = PathInterpolator(0.33f, 0f, 0.2f, 1f)
    val launchLibraryCollapseRunnable = Runnable { runLaunchLibraryCollapseIfReady() }

    // Appearance, from the keys SidebarOverlayModule.applyAppearance writes.
    var collapsedWidthDp = 12
    var collapsedHeightDp = 180
    var dockRightPrefInternal = true
    var dockRight = true
    var expandedWidthDp = 56
    var panelAlpha = 1f
    var appearanceMode = "dark"
    var barColorHex = "#000000"
    var disableInLandscape = false
    var showInScreenshots = true
    var offsetXDp = 0
    var offsetYDp = 0
    var expandedPillHeightDp = 310
    var expandedToolIconSizeDp = 26
    var expandedToolIconColorHex = "#FFFFFF"
    var monochromeAppShortcutIcons = false
    var useOldDock = false
    var useLucentGlass = false
    var hapticsEnabled = true
    var useLongDock = false
    var brightnessDockModeEnabled = false
    var lucentDockSoundsEnabled = true
    var classicHsuiDockSoundsEnabled = true

    // Audio pill, from SidebarOverlayModule.setAudioPill*.
    var audioPillEnabled = true
    var audioPillOffsetXDp = 0
    var audioPillNudgeDownDp = 12
    var audioPillInnerHeightDp = 34
    var audioPillBgEnabled = true
    var audioPillScalePercent = 100
    var audioWaveScalePercent = 100

    // Expand / collapse state (new dock morph, slide, unified shell, old dock).
    var expanded = false
    var expandedTransitioning = false
    var expandedDockSlideAnimator: Animator? = null
    var newDockExpandMorph = 0f
    var newDockExpandMorphActive = false
    var newDockExpandMorphAnimator: ValueAnimator? = null
    var newDockMorphIconsHost: View? = null
    var newDockSlideAnimator: ObjectAnimator? = null
    var newDockCollapseIconsGone = false
    var newDockCollapseMorphOut = false
    var newDockCollapseRestStripLayoutApplied = false
    var newDockCollapseSettled = false
    var newDockStripRevealPending = false
    var oldDockStripRevealPending = false
    var snapCollapsedHandleChromeOnly = false
    var suppressFreshEdgeBarSlideInUntilMs = 0L
    var morphShellCollapsedBarWidthPx = 0
    var morphShellCollapsedHeightPx = 0
    var morphShellCollapsedWidthPx = 0
    var morphShellCollapsedYpx = 0
    var morphShellExpandedHeightPx = 0
    var morphShellExpandedWidthPx = 0
    var morphShellExpandedYpx = 0
    var hsuiCollapsedHandleMorphShellActive = false
    var hsuiCollapsedHandleMorphingOut = false
    var hsuiDockMorphLocked = false
    var hsuiUnifiedShellAnimator: ValueAnimator? = null
    var hsuiUnifiedShellCollapseOut = false
    var hsuiUnifiedShellMorphActive = false
    var hsuiUnifiedShellMorphT: Float? = null
    var collapsedStripBgPanelAlpha = -1
    var collapsedStripBgResId = 0
    var collapsedStripBgTint = 0

    // App library and app launch.
    var classicAppLibraryOpen = false
    var newAppLibraryAnimating = false
    var newAppLibraryAnimator: ObjectAnimator? = null
    var newAppLibraryDockView: FrameLayout? = null
    var newAppLibraryLaunchInFlight = false
    var newAppLibraryOpen = false
    var pendingLaunchLibraryCollapse = false

    // Tool dock layer (shared by the tool docks).
    var toolDockWindowRoot: FrameLayout? = null

    // Agent.
    var agentDockShowRetryRunnable: Runnable? = null
    var agentHoldRunnable: Runnable? = null
    var agentHoldTriggered = false
    var agentSessionActive = false
    var agentUserCancelled = false
    var speechmaticsStopRequested = false
    var pendingEssentialSpeechAudioPath: String? = null

    // Audio flow dock.
    var audioFlowDockTransitioning = false
    var audioFlowDockView: FrameLayout? = null
    var audioFlowProcessing = false
    var audioListeningGroup: LinearLayout? = null
    var audioManualStopAction: (() -> Unit)? = null
    val audioProcessingDots: MutableList<View> = ArrayList()
    var audioProcessingGroup: View? = null
    var audioProcessingOrbitView: AudioFlowProcessingOrbitView? = null
    var audioRmsFlushPosted = false
    var audioRmsQuietStreak = 0
    var audioWaveBars: List<View> = emptyList()
    var pendingAudioRms = 0f

    // Bluetooth battery handle.
    val bluetoothBatteryByAddress: MutableMap<String, Int> = HashMap()
    var bluetoothBatteryFraction = 0f
    var bluetoothBatteryKnown = false
    var bluetoothBatteryView: EdgeBarBluetoothBatteryView? = null
    var bluetoothDeviceConnected = false
    var bluetoothHandleAutoHidden = false
    /** The Bluetooth battery handle is on while its tool is in the dock, as the Mindful Feeds tool. */
    val bluetoothHandleEnabled get() = dockEntries.any { it.toolId == TOOL_BLUETOOTH }
    var bluetoothHandleHideRunnable: Runnable? = null
    var bluetoothHandleHost: FrameLayout? = null
    var bluetoothHandleMorph = 0f
    var bluetoothHandleMorphAnimator: ValueAnimator? = null
    var bluetoothHandleReceiver: BroadcastReceiver? = null
    var bluetoothHandleShowing = false
    var bluetoothHandleTick: Runnable? = null

    // Brightness dock.
    var brightnessBoundaryHapticUntilMs = 0L
    var brightnessDockContentView: FrameLayout? = null
    var brightnessDockFillAnimator: ValueAnimator? = null
    var brightnessDockModalTouchCapture = false
    var brightnessDockTouchActive = false
    var brightnessDockTransitioning = false
    var brightnessDockUiGeneration = 0
    var brightnessDockView: FrameLayout? = null
    var brightnessDockVisible = false
    var brightnessUiFraction: Float? = null

    // Caffeine.
    var caffeineEnabled = false
    var caffeineStatusDotView: View? = null

    // Clipboard capture.
    var lastOverlayClipboardCaptureAtMs = 0L

    // Coin flip.
    var coinFlipAutoCloseRunnable: Runnable? = null
    var coinFlipOverlayView: FrameLayout? = null

    // Colour picker.
    var cpHue = 0f
    var cpSat = 0f
    var cpVal = 0f
    var colorPickerDockView: FrameLayout? = null

    // Compass dock.
    var compassDockTransitioning = false
    var compassDockView: FrameLayout? = null
    var compassDockVisible = false
    var compassDotAwaitingFirstSample = false
    var compassDotView: ImageView? = null
    var compassLastAzimuthDeg: Float? = null
    var compassOrbitRadiusPx = 0f
    var compassOrbitView: FrameLayout? = null
    val compassOrientationAngles = FloatArray(3)
    val compassRemappedMatrix = FloatArray(9)
    val compassRotationMatrix = FloatArray(9)
    var compassSensorListener: SensorEventListener? = null
    var compassSensorManager: SensorManager? = null
    var compassSmoothedAzimuthDeg: Float? = null

    // Counter dock.
    var counterDockManuallyHidden = false
    var counterDockTransitioning = false
    var counterDockTypeface: Typeface? = null
    var counterDockView: FrameLayout? = null
    var counterResetAnimating = false
    var counterResetAnimator: ValueAnimator? = null
    var counterValue = 0
    var counterValueHoldResetRunnable: Runnable? = null

    // Download progress handle.
    /** The download progress handle is on while its tool is in the dock. */
    val downloadProgressHandleEnabled get() = dockEntries.any { it.toolId == TOOL_PROGRESS }
    var downloadProgressHandleShowing = false
    var downloadProgressMorph = 0f
    var downloadProgressMorphAnimator: ValueAnimator? = null
    var downloadProgressArcDeferred = false
    var downloadProgressFraction = 0f
    var downloadProgressIndeterminate = false
    var downloadProgressTick: Runnable? = null
    var edgeBarDownloadProgressView: EdgeBarDownloadProgressView? = null
    var lastDownloadNotificationScanUptimeMs = 0L

    // Media: edge progress, controller dock, top dock.
    var mediaEdgeProgressEnabled = false
    var mediaEdgeSwipeOpensController = false
    var mediaNowPlayingChromeEnabled = false
    var edgeBarAudioPlaybackCallback: AudioManager.AudioPlaybackCallback? = null
    var edgeBarMediaProgressTick: Runnable? = null
    var edgeBarMediaProgressView: EdgeBarMediaProgressView? = null
    var edgeBarMediaSessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    var lastBoundMediaArtKey: String? = null
    var mediaArtLoadGeneration = 0
    var mediaControllerCheckRunnable: Runnable? = null
    var mediaControllerDockView: FrameLayout? = null
    var mediaControllerHadEdgeBarBeforeOpen = false
    var mediaControllerHadExpandedBeforeOpen = false
    var mediaControllerIgnoreOutsideUntilMs = 0L
    var mediaControllerLastActiveAtMs = 0L
    var mediaControllerManuallyHidden = false
    var mediaControllerPlayPauseUserAtMs = 0L
    var mediaControllerTransitioning = false
    var mediaControllerUiGeneration = 0
    var mediaControllerUiPlaying = false
    var mediaControllerVisible = false
    var mediaTopDockTransitioning = false
    var mediaTopDockView: FrameLayout? = null
    var mediaCutoutHost: CutoutHitCircleHost? = null

    // Mindful Feeds pill.
    var mindfulFeedHandleShowing = false
    var mindfulFeedMorph = 0f
    var mindfulFeedMorphAnimator: ValueAnimator? = null
    var mindfulFeedPauseConfirmPending = false

    // Scuttle Run.
    var scuttleRunDockManuallyHidden = false
    var scuttleRunDockTransitioning = false
    var scuttleRunDockView: FrameLayout? = null
    var scuttleRunEngine: ScuttleRunEngine? = null
    var scuttleRunGameView: ScuttleRunView? = null

    // Timer.
    var timerDockHandoffRunnable: Runnable? = null
    var timerDockManuallyHidden = false
    var timerDockStartAnimating = false
    var timerDockStopRevealed = false
    var timerDockTransitioning = false
    var timerDockTypeface: Typeface? = null
    var timerDockView: FrameLayout? = null
    var timerDurationMs = 600_000L
    var timerEndsAtMs = 0L
    var timerPaused = false
    var timerPausedRemainingMs = 0L
    var timerPickerLastHapticMinute = 0
    var timerPickerMinutes = 10
    var timerPickerRangeMax = 20
    var timerPickerRangeMin = 1
    var timerPickerSnapRunnable: Runnable? = null
    var timerPickerUserDragging = false
    var timerRunning = false
    var timerSoundEnabled = true
    var timerTickRunnable: Runnable? = null
    var timerToolView: ImageView? = null

    // Torch.
    var torchCameraId: String? = null
    var torchDockHandoffRunnable: Runnable? = null
    var torchDockTransitioning = false
    var torchDockView: FrameLayout? = null
    var torchEnabled = false
    var torchIntensityFraction = 1f
    var torchToolView: ImageView? = null

    // Volume slider and mixer.
    var volumeSliderStreamKind = VolumeSliderStreamKind.MEDIA
    var volumeMixerDragKind: VolumeSliderStreamKind? = null
    var isEdgeBarGestureBlockingVolume = false
    var lastAppliedVolumeSliderExpandProgress = -1f
    var volumeBoundaryHapticUntilMs = 0L
    var volumeButtonPressBobAnimator: ValueAnimator? = null
    var volumeButtonPressBobRunnable: Runnable? = null
    var volumeButtonPressHeldRaise: Boolean? = null
    var volumeButtonPressPopInAnimator: ValueAnimator? = null
    var volumeButtonPressPushAnimator: ValueAnimator? = null
    var volumeButtonPressPushInRunnable: Runnable? = null
    var volumeButtonPressPushPx = 0f
    var volumeButtonPressSlideAnimator: ObjectAnimator? = null
    var volumeMixerDragFraction: Float? = null
    var volumeMixerEnabled = false
    var volumeSliderActive = false
    var volumeSliderBarOffsetXDp = 0
    var volumeSliderBypassUntilMs = 0L
    var volumeSliderClosing = false
    var volumeSliderCollapseHideRunnable: Runnable? = null
    var volumeSliderColorHex = "#FFFFFF"
    var volumeSliderContentView: FrameLayout? = null
    var volumeSliderEnabled = false
    var volumeSliderExpandAnimating = false
    var volumeSliderExpandAnimator: ValueAnimator? = null
    var volumeSliderExpandProgress = 0f
    var volumeSliderExpanded = false
    var volumeSliderFailsafeHideRunnable: Runnable? = null
    var volumeSliderFillAnimator: ValueAnimator? = null
    var volumeSliderFirstAttachPending = false
    var volumeSliderHardwareLayerDepth = 0
    var volumeSliderHideAfterCollapse = false
    var volumeSliderHideRunnable: Runnable? = null
    var volumeSliderInAnimating = false
    var volumeSliderInAnimator: ValueAnimator? = null
    var volumeSliderInReadyRunnable: Runnable? = null
    var volumeSliderLandscapeOffsetYDp = 0
    var volumeSliderLandscapePreviewEndRunnable: Runnable? = null
    var volumeSliderLandscapePreviewUntilMs = 0L
    var volumeSliderLastSyncedLandscapePlacement: Boolean? = null
    var volumeSliderMinimalIntroActive = false
    var volumeSliderMinimalIntroCollapseRunnable: Runnable? = null
    var volumeSliderMinimalStyle = false
    var volumeSliderOffsetYDp = 0
    var volumeSliderOutAnimating = false
    var volumeSliderOutAnimator: ValueAnimator? = null
    var volumeSliderOutFreezeProgress: Float? = null
    val volumeSliderPendingKeyActions: MutableList<() -> Unit> = ArrayList()
    var volumeSliderPopInPlayed = false
    var volumeSliderRepeatActive = false
    var volumeSliderRepeatCount = 0
    var volumeSliderRepeatFailsafeRunnable: Runnable? = null
    var volumeSliderRepeatRunnable: Runnable? = null
    var volumeSliderRight = true
    var volumeSliderStepLevels = 14
    var volumeSliderStreamCyclePosition = 0
    var volumeSliderTouchActive = false
    var volumeSliderView: View? = null
    var volumeSliderVolDownOffsetYDp = 150
    var volumeSliderVolUpOffsetYDp = 80
    var volumeSliderWidthDp = 27
    var volumeSliderWindowParams: WindowManager.LayoutParams? = null
    var volumeSliderWm: WindowManager? = null
    var volumeUiFraction: Float? = null

    // Derived state.
    val isSidebarServiceEnabled: Boolean
        get() = prefs().getBoolean("sidebar_service_enabled", true)
    val isGestureNavigationEnabled: Boolean
        get() = Settings.Secure.getInt(contentResolver, "navigation_mode", 0) == 2
    val isActiveToolDockOpen: Boolean
        get() = timerDockView != null || counterDockView != null || brightnessDockView != null ||
            compassDockView != null || torchDockView != null || coinFlipOverlayView != null ||
            scuttleRunDockView != null || mediaControllerDockView != null || audioFlowDockView != null ||
            colorPickerDockView != null
    val isSingleElementExpandedDockShell: Boolean
        get() = dockEntries.size <= 1

    private var keyguardStateReceiver: KeyguardStateReceiver? = null
    private var edgeBarAnchorCenterYpx = 0
    private var overlayHiddenByUser = false
    private var temporarilyHidden = false
    private var previewCollapseRunnable: Runnable? = null
    private val showAfterTemporaryHide = Runnable { temporarilyHidden = false; applyOverlayVisibility() }
    private val trialExpiryCheck = Runnable { syncOverlayWithAccessState() }
    private val shortcutBitmaps = HashMap<String, Bitmap>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        startForeground(NOTIFICATION_ID, buildNotification())
        windowManager = getSystemService(WindowManager::class.java)
        loadAppearanceFromPrefs()
        loadAudioPillFromPrefs()
        dockEntries = parseShortcuts()
        appLibraryShortcutEntries = dockEntries.mapNotNull { it.app }
        applyDockSideForOrientation()
        if (Settings.canDrawOverlays(this) && hasOverlayAccess()) createOverlay()
        restoreTimerFromPrefs()
        keyguardStateReceiver = KeyguardStateReceiver(this).also {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(it, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(it, filter)
        }
        registerBluetoothHandleReceiver()
        syncOverlayWithAccessState()
        scheduleTrialExpiryCheck()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START_AGENT) beginAgentFromOverlay()
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        screenWidthPx = resources.displayMetrics.widthPixels
        if (expanded) setExpanded(false, animate = false)
        applyDockSideForOrientation()
        rebuildOverlay()
        scheduleVolumeSliderOrientationResync()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        hideVolumeSliderWindowImmediately()
        keyguardStateReceiver?.let { unregisterReceiver(it) }
        keyguardStateReceiver = null
        unregisterBluetoothHandleReceiver()
        stopEdgeBarMediaProgress()
        removeCutoutMediaChrome()
        removeOverlay()
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sidebar", NotificationManager.IMPORTANCE_MIN),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_overlay_apps)
            .setContentTitle("Sidebar is on")
            .apply { if (timerRunning || timerPaused) setContentText("Timer " + formatTimerRemaining(if (timerPaused) timerPausedRemainingMs else timerRemainingMs())) }
            .setOngoing(true)
            .build()
    }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun dp(value: Number): Int = (value.toFloat() * resources.displayMetrics.density).roundToInt()

    fun parseColorSafe(hex: String?, fallback: Int): Int =
        try {
            if (hex == null) fallback else Color.parseColor(hex)
        } catch (_: IllegalArgumentException) {
            fallback
        }

    fun loadAppearanceFromPrefs() {
        val sp = prefs()
        collapsedWidthDp = sp.getInt("collapsed_w", collapsedWidthDp)
        collapsedHeightDp = sp.getInt("collapsed_h", collapsedHeightDp)
        dockRightPrefInternal = sp.getBoolean("dock_right", true)
        dockRight = dockRightPrefInternal
        expandedWidthDp = sp.getInt("expanded_w", expandedWidthDp)
        panelAlpha = sp.getFloat("panel_alpha", 1f)
        appearanceMode = sp.getString("appearance_mode", "dark") ?: "dark"
        barColorHex = sp.getString("bar_color_hex", "#000000") ?: "#000000"
        disableInLandscape = sp.getBoolean("disable_in_landscape", false)
        showInScreenshots = sp.getBoolean("show_in_screenshots", true)
        offsetXDp = sp.getInt("offset_x_dp", 0)
        offsetYDp = sp.getInt("offset_y_dp", 0)
        volumeSliderEnabled = sp.getBoolean("volume_slider_enabled", false)
        expandedPillHeightDp = sp.getInt("expanded_pill_height_dp", 310)
        expandedToolIconSizeDp = sp.getInt("expanded_tool_icon_size_dp", 26)
        expandedToolIconColorHex = sp.getString("expanded_tool_icon_color_hex", "#FFFFFF") ?: "#FFFFFF"
        volumeSliderColorHex = sp.getString("volume_slider_color_hex", "#FFFFFF") ?: "#FFFFFF"
        volumeSliderWidthDp = sp.getInt("volume_slider_width_dp", 27)
        volumeSliderBarOffsetXDp = sp.getInt("volume_slider_bar_offset_x_dp", 0)
        volumeSliderRight = sp.getBoolean("volume_slider_right", true)
        volumeSliderOffsetYDp = sp.getInt("volume_slider_offset_y_dp", 0)
        volumeSliderLandscapeOffsetYDp = sp.getInt("volume_slider_landscape_offset_y_dp", 0)
        monochromeAppShortcutIcons = sp.getBoolean("monochrome_app_shortcut_icons", false)
        useOldDock = sp.getBoolean("use_old_dock", false)
        useLucentGlass = sp.getBoolean("use_lucent_glass", false)
        useLongDock = sp.getBoolean("use_long_dock", false)
        brightnessDockModeEnabled = sp.getBoolean("brightness_dock_mode_enabled", false)
        volumeMixerEnabled = sp.getBoolean("volume_mixer_enabled", false)
        hapticsEnabled = sp.getBoolean("haptics_enabled", true)
        volumeSliderMinimalStyle = sp.getBoolean("volume_slider_minimal_style", false)
        volumeSliderVolUpOffsetYDp = sp.getInt("volume_slider_vol_up_offset_y_dp", 80)
        volumeSliderVolDownOffsetYDp = sp.getInt("volume_slider_vol_down_offset_y_dp", 150)
        volumeSliderStepLevels = sp.getInt("volume_slider_step_levels", 14)
        IconPackManager.setActiveIconPack(this, sp.getString("icon_pack_package", null))
        mediaEdgeProgressEnabled = sp.getBoolean("media_edge_progress_enabled", false)
        mediaEdgeSwipeOpensController = sp.getBoolean("media_edge_swipe_opens_controller", false)
        mediaNowPlayingChromeEnabled = sp.getBoolean("media_now_playing_chrome_enabled", false)
        lucentDockSoundsEnabled = sp.getBoolean("lucent_dock_sounds_enabled", true)
        classicHsuiDockSoundsEnabled = sp.getBoolean("classic_hsui_dock_sounds_enabled", true)
        torchIntensityFraction = sp.getFloat("torch_intensity_fraction", 1f)
        shortcutBitmaps.clear()
    }

    private fun loadAudioPillFromPrefs() {
        val sp = prefs()
        audioPillEnabled = sp.getBoolean("audio_pill_enabled", true)
        audioPillOffsetXDp = sp.getInt("audio_pill_offset_x_dp", 0)
        audioPillNudgeDownDp = sp.getInt("audio_pill_nudge_down_dp", 12)
        audioPillInnerHeightDp = sp.getInt("audio_pill_inner_height_dp", 34)
        audioPillBgEnabled = sp.getBoolean("audio_pill_bg_enabled", true)
        audioPillScalePercent = sp.getInt("audio_pill_scale_percent", 100)
        audioWaveScalePercent = sp.getInt("audio_wave_scale_percent", 100)
    }

    /** shortcuts_json (README "Shortcut JSON"): tools by "tool" id, apps by "packageName". */
    private fun parseShortcuts(): List<ShortcutEntry> {
        val arr = try {
            JSONArray(prefs().getString("shortcuts_json", null) ?: return emptyList())
        } catch (_: Exception) {
            return emptyList()
        }
        val out = ArrayList<ShortcutEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val tool = o.optString("tool").takeIf { it.isNotEmpty() }
            val pkg = o.optString("packageName").takeIf { it.isNotEmpty() }
            when {
                tool != null -> out += ShortcutEntry(tool, null)
                pkg != null -> out += ShortcutEntry(
                    null,
                    AppLibraryShortcut(pkg, o.optString("label", pkg), o.optBoolean("launchFullscreen", false)),
                )
            }
        }
        return out
    }

    // Window geometry.

    fun activeOverlayWindowFlags(): Int {
        var flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        if (!showInScreenshots) flags = flags or WindowManager.LayoutParams.FLAG_SECURE
        if (caffeineEnabled) flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        return flags
    }

    fun collapsedOverlayWindowWidthPx(): Int = collapsedHandleWidthPx() + dp(COLLAPSED_TOUCH_SLOP_DP)

    fun expandedDockPillWidthPx(): Int = dp(expandedWidthDp)

    fun expandedDockPillHeightPx(): Int = dp(expandedPillHeightDp)

    fun expandedHeightEstimatePx(): Int = expandedDockPillHeightPx()

    fun expandedDockPillGravity(): Int =
        Gravity.CENTER_VERTICAL or (if (dockRight) Gravity.END else Gravity.START)

    fun overlayWindowWidthPx(): Int = when {
        !expanded && !expandedTransitioning -> collapsedOverlayWindowWidthPx()
        useOldDock -> dp(expandedWidthDp)
        else -> newDockExpandedOverlayWindowWidthPx()
    }

    fun overlayWindowHeightPx(): Int =
        if (expanded || expandedTransitioning) newDockExpandedOverlayHeightPx() else collapsedHandleHeightPx()

    fun edgeBarCenterScreenYpx(): Int =
        edgeBarAnchorCenterYpx.takeIf { it > 0 } ?: (collapsedHandleWindowYpx() + collapsedHandleHeightPx() / 2)

    fun captureNewDockEdgeBarAnchorCenterYpx() {
        edgeBarAnchorCenterYpx = 0
        edgeBarAnchorCenterYpx = edgeBarCenterScreenYpx()
    }

    fun clearNewDockEdgeBarAnchorCenterYpx() {
        edgeBarAnchorCenterYpx = 0
    }

    fun dockTopScreenYpx(): Int = layoutParams?.y ?: collapsedHandleWindowYpx()

    fun updateOverlayWindowWidth() {
        val lp = layoutParams ?: return
        val root = overlayRoot ?: return
        val w = overlayWindowWidthPx()
        val h = overlayWindowHeightPx()
        lp.width = w
        lp.height = h
        lp.y = if (expanded || expandedTransitioning) newDockEdgeAlignedWindowYpx(h) else collapsedHandleWindowYpx()
        lp.flags = activeOverlayWindowFlags()
        lp.gravity = Gravity.TOP or (if (dockRight) Gravity.END else Gravity.START)
        lp.x = if (useOldDock) dp(offsetXDp) else hsuiOverlayWindowXpx(w)
        applyHsuiOverlayWindowEdgeChrome(lp)
        try {
            windowManager?.updateViewLayout(root, lp)
        } catch (_: Exception) {
        }
        applyCollapsedGestureExclusion()
    }

    fun applyCollapsedGestureExclusion() {
        val root = overlayRoot ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        root.systemGestureExclusionRects =
            if (expanded || root.width <= 0) emptyList() else listOf(Rect(0, 0, root.width, root.height))
    }

    fun clearOverlayTouchableRegionForMorph() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) overlayRoot?.systemGestureExclusionRects = emptyList()
    }

    fun ensureCollapsedStripTouchHandling() {
        overlayTouchListener?.let { collapsedStrip?.setOnTouchListener(it) }
    }

    fun isTouchInCollapsedOverlayWindow(ev: MotionEvent): Boolean {
        val root = overlayRoot ?: return false
        return ev.x >= 0f && ev.y >= 0f && ev.x <= root.width && ev.y <= root.height
    }

    // Collapsed strip.

    fun applyCollapsedStripHostInlandTouchPadding(host: View) {
        val pad = dp(COLLAPSED_TOUCH_SLOP_DP)
        host.setPadding(if (dockRight) pad else 0, 0, if (dockRight) 0 else pad, 0)
    }

    fun applyCollapsedStripLayout(
        forceShow: Boolean = false,
        resetTransforms: Boolean = false,
        syncBackground: Boolean = false,
        bringToFront: Boolean = false,
    ) {
        val strip = collapsedStrip ?: return
        val gravity = if (dockRight) Gravity.END else Gravity.START
        (strip.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = gravity
            strip.layoutParams = lp
        }
        collapsedStripVisual?.let { visual ->
            (visual.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.width = collapsedHandleWidthPx()
                lp.height = collapsedHandleHeightPx()
                lp.gravity = gravity or Gravity.CENTER_VERTICAL
                visual.layoutParams = lp
            }
            if (resetTransforms) {
                visual.translationX = 0f
                visual.translationY = 0f
            }
        }
        if (forceShow) strip.visibility = View.VISIBLE
        if (syncBackground) applyCollapsedStripBackground()
        if (bringToFront) strip.bringToFront()
    }

    fun applyCollapsedStripBackground() {
        val target = collapsedStripVisual ?: collapsedStrip ?: return
        if (collapsedChromeMode() != CollapsedChromeMode.UNIFIED_PILL) applyMorphStripDrawable(target)
    }

    fun syncDockSideVisuals() {
        applyCollapsedStripLayout(resetTransforms = true)
        (expandedPanel?.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = expandedDockPillGravity()
            expandedPanel?.layoutParams = it
        }
    }

    fun syncExpandedPillTouchListener() {
        expandedPanel?.setOnTouchListener(if (expanded) null else overlayTouchListener)
    }

    fun syncExpandedDockLayerOrder() {
        if (expanded || expandedTransitioning) expandedPanel?.bringToFront() else collapsedStrip?.bringToFront()
        syncNewAppLibraryLayerOrder()
    }

    // Theming.

    fun overlayBackgroundColor(): Int =
        if (useLucentGlass) lucentBarFillColor() else parseColorSafe(barColorHex, Color.BLACK)

    fun overlayDockCapsuleColor(): Int =
        if (useLucentGlass) lucentCapsuleFillColor() else overlayBackgroundColor()

    fun overlayToolIconTint(): Int = parseColorSafe(expandedToolIconColorHex, Color.WHITE)

    fun overlayToolIconPx(): Int = dp(expandedToolIconSizeDp)

    fun syncExpandedDockPillBackgrounds(pill: View) {
        val bg = (pill as? ViewGroup)?.findViewWithTag<View>("expanded_dock_bg") ?: return
        bg.background = GradientDrawable().apply {
            cornerRadius = dp(expandedWidthDp / 2).toFloat()
            setColor(overlayDockCapsuleColor())
        }
    }

    // App shortcuts and the app library.

    fun useMonochromeAppShortcutIcons(): Boolean = monochromeAppShortcutIcons

    fun hasNewDockAppLibraryTool(): Boolean = dockEntries.any { it.toolId == TOOL_APPS }

    fun resyncAppLibraryShortcutEntriesForOpen() {
        dockEntries = parseShortcuts()
        appLibraryShortcutEntries = dockEntries.mapNotNull { it.app }
    }

    fun externalAppShortcutPackagesForPrewarm(): List<String> = dockEntries.mapNotNull { it.app?.packageName }

    fun appLaunchFullscreenForPackage(packageName: String): Boolean =
        appLibraryShortcutEntries.firstOrNull { it.packageName == packageName }?.launchFullscreen == true

    fun newAppLibraryMaxVisibleApps(): Int = NEW_APP_LIBRARY_MAX_VISIBLE

    fun newDockToolIconSpacingPx(): Int = dp(TOOL_ICON_SPACING_DP)

    fun oldDockPillContentWidthPx(): Int = (dp(expandedWidthDp) - dp(12)).coerceAtLeast(dp(28))

    fun classicDockCapsuleHeightPx(): Int = dp(44)

    fun classicDockCapsuleRowGapPx(): Int = dp(6)

    fun classicAppLibraryLauncherIconPx(): Int = dp(32)

    fun classicAppLibraryCapsuleBackgroundDrawable(capsuleHeightPx: Int): Drawable =
        GradientDrawable().apply {
            cornerRadius = capsuleHeightPx / 2f
            setColor(overlayDockCapsuleColor())
        }

    fun renderApplicationShortcutBitmap(packageName: String, iconPx: Int): Bitmap {
        val key = "$packageName@$iconPx"
        shortcutBitmaps[key]?.let { return it }
        val fromPack = IconPackManager.getAppIconDrawable(this, packageName)
        val drawable = fromPack ?: packageManager.getApplicationIcon(packageName)
        return IconPackManager.renderShortcutIconBitmap(drawable, iconPx, fromPack != null)
            .also { synchronized(shortcutBitmaps) { shortcutBitmaps[key] = it } }
    }

    fun warmShortcutIconBitmap(packageName: String, iconPx: Int) {
        renderApplicationShortcutBitmap(packageName, iconPx)
    }

    // Overlay window.

    private fun createOverlay() {
        if (overlayRoot != null) return
        screenWidthPx = resources.displayMetrics.widthPixels
        val root = OverlayRootLayout(this)
        overlayTouchListener = EdgeBarTouchListener()
        val pill = buildExpandedPanel()
        val strip = FrameLayout(this).apply {
            tag = "collapsed_strip"
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val visual = View(this).apply {
            tag = "collapsed_strip_visual"
            layoutParams = FrameLayout.LayoutParams(collapsedHandleWidthPx(), collapsedHandleHeightPx())
        }
        strip.addView(visual)
        strip.setOnTouchListener(overlayTouchListener)
        root.addView(pill)
        root.addView(strip)
        overlayRoot = root
        collapsedStrip = strip
        collapsedStripVisual = visual
        expandedPanel = pill
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val lp = WindowManager.LayoutParams(
            collapsedOverlayWindowWidthPx(),
            collapsedHandleHeightPx(),
            type,
            activeOverlayWindowFlags(),
            PixelFormat.TRANSLUCENT,
        )
        layoutParams = lp
        applyCollapsedStripHostInlandTouchPadding(strip)
        applyCollapsedStripLayout(forceShow = true, syncBackground = true)
        windowManager?.addView(root, lp)
        updateOverlayWindowWidth()
        if (shouldUseHsuiUnifiedShell()) applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
        else pill.visibility = View.GONE
        applyOverlayVisibility()
        root.viewTreeObserver.addOnPreDrawListener(CollapsedGestureExclusionPreDrawListener(root, this))
        scheduleExpandedDockPrewarmWhenIdle(pill)
        attachFeedFlagsOverlay()
        attachEdgeBarMediaProgressOverlay()
        syncDownloadProgressHandle()
        syncBluetoothHandle()
    }

    private fun removeOverlay() {
        val root = overlayRoot ?: return
        hideBump()
        newDockExpandMorphAnimator?.cancel()
        hsuiUnifiedShellAnimator?.cancel()
        newDockSlideAnimator?.cancel()
        expandedDockSlideAnimator?.cancel()
        try {
            windowManager?.removeView(root)
        } catch (_: Exception) {
        }
        overlayRoot = null
        collapsedStrip = null
        collapsedStripVisual = null
        expandedPanel = null
        newAppLibraryDockView = null
        newDockMorphIconsHost = null
        expanded = false
        expandedTransitioning = false
    }

    private fun rebuildOverlay() {
        removeOverlay()
        if (Settings.canDrawOverlays(this)) createOverlay()
    }

    /** The pill: background layer plus a column of tool and app icons ("expanded_dock_icons"). */
    private fun buildExpandedPanel(): FrameLayout {
        val pill = FrameLayout(this).apply {
            tag = "expanded_dock"
            layoutParams = FrameLayout.LayoutParams(expandedDockPillWidthPx(), expandedDockPillHeightPx(), expandedDockPillGravity())
            clipChildren = true
        }
        pill.addView(
            View(this).apply { tag = "expanded_dock_bg" },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        syncExpandedDockPillBackgrounds(pill)
        val column = LinearLayout(this).apply {
            tag = "expanded_dock_icons"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val iconPx = overlayToolIconPx()
        timerToolView = null
        torchToolView = null
        for (entry in dockEntries) {
            val icon = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(iconPx, iconPx).apply { bottomMargin = newDockToolIconSpacingPx() }
                scaleType = ImageView.ScaleType.FIT_CENTER
                isClickable = true
            }
            val app = entry.app
            if (app != null) {
                icon.tag = "app:${app.packageName}"
                icon.contentDescription = app.label
                try {
                    icon.setImageBitmap(renderApplicationShortcutBitmap(app.packageName, iconPx))
                } catch (_: Exception) {
                    icon.setImageResource(android.R.drawable.ic_menu_help)
                }
                icon.setOnClickListener { v ->
                    if (hapticsEnabled) v.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    launchExternalApp(app.packageName, v, app.launchFullscreen)
                }
            } else {
                val id = entry.toolId ?: continue
                icon.tag = "tool:$id"
                icon.contentDescription = id
                icon.setImageResource(toolIconRes(id))
                icon.setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
                if (id == "timer") timerToolView = icon
                if (id == "torch") torchToolView = icon
                icon.setOnClickListener { v ->
                    if (hapticsEnabled) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    playDockToolTapSfx()
                    onToolClick(id)
                }
            }
            column.addView(icon)
        }
        // Untagged: the morph reveals the icons column itself ("expanded_dock_icons" before "expanded_dock_scroll").
        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val pad = dp(12)
        pill.addView(
            scroll,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply { topMargin = pad; bottomMargin = pad },
        )
        pill.setOnTouchListener(overlayTouchListener)
        return pill
    }

    private fun toolIconRes(id: String): Int = when (id) {
        TOOL_APPS -> R.drawable.ic_overlay_apps
        TOOL_HIDE -> R.drawable.ic_sidebar_hide
        "timer" -> R.drawable.ic_overlay_alarm
        "torch" -> R.drawable.ic_overlay_torch
        "brightness" -> R.drawable.ic_overlay_brightness
        "counter" -> R.drawable.ic_overlay_counter_handle
        "compass" -> R.drawable.ic_overlay_compass
        "coin_flip" -> R.drawable.ic_overlay_coin
        "scuttle_run" -> R.drawable.ic_overlay_scuttle_run
        "media" -> R.drawable.ic_overlay_player
        "audio_flow" -> R.drawable.ic_overlay_audioflow
        "caffeine" -> R.drawable.ic_coffee_cup
        "autocrop" -> R.drawable.ic_overlay_autocrop
        "summarizer" -> R.drawable.ic_overlay_summarizer
        "color" -> R.drawable.ic_overlay_color
        TOOL_MINDFUL_FEEDS -> R.drawable.ic_adguard
        TOOL_BLUETOOTH -> R.drawable.ic_overlay_bluetooth
        TOOL_PROGRESS -> R.drawable.ic_overlay_progress_dock
        else -> android.R.drawable.ic_menu_help
    }

    /** A tap on a tool icon: one branch per tool id of shortcuts_json. */
    fun onToolClick(id: String) {
        when (id) {
            TOOL_APPS -> toggleNewAppLibraryPanel()
            TOOL_HIDE -> hideSidebarFor(HIDE_TOOL_MS)
            "audio_flow" -> startAudioFlow()
            "media" -> beginMediaControllerFromOverlay()
            "timer" -> toggleTimerFromTool()
            "torch" -> toggleTorchFromTool(this)
            "brightness" -> beginBrightnessFromOverlay()
            "caffeine" -> isCaffeineEnabled = !caffeineEnabled
            "counter" -> toggleCounterFromTool()
            "compass" -> beginCompassFromOverlay()
            "coin_flip" -> beginCoinFlipFromOverlay()
            "scuttle_run" -> toggleScuttleRunFromTool()
            "autocrop" -> beginScreenCaptureFromTool(summarizer = false)
            "summarizer" -> beginScreenCaptureFromTool(summarizer = true)
            "color" -> toggleColorPickerFromTool()
        }
    }

    /** Edge bar and resting pill: a tap expands, a tap on the open dock's pill is left to its icons. */
    private inner class EdgeBarTouchListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var downAt = 0L

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (expanded) return false
            val slop = ViewConfiguration.get(this@SidebarOverlayService).scaledTouchSlop
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    downAt = SystemClock.uptimeMillis()
                    collapsedStripTouchActive = true
                }
                MotionEvent.ACTION_UP -> {
                    collapsedStripTouchActive = false
                    val tap = abs(event.rawX - downX) < slop && abs(event.rawY - downY) < slop &&
                        SystemClock.uptimeMillis() - downAt < ViewConfiguration.getLongPressTimeout()
                    val swipeInland = if (dockRight) downX - event.rawX > slop else event.rawX - downX > slop
                    if ((tap || swipeInland) && !expandedTransitioning) {
                        if (hapticsEnabled) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        if (tap || !tryOpenMediaControllerFromEdgeSwipe()) setExpanded(true)
                    }
                }
                MotionEvent.ACTION_CANCEL -> collapsedStripTouchActive = false
            }
            return true
        }
    }

    // Expand and collapse.

    fun setExpanded(expand: Boolean, animate: Boolean = true, moveToSavedEdge: Boolean = false) {
        val strip = collapsedStrip ?: return
        val pill = expandedPanel ?: return
        if (expand == expanded && !expandedTransitioning) return
        if (moveToSavedEdge) dockRight = dockRightPrefInternal
        if (!expand) dismissNewAppLibraryForDockCollapse()
        if (expand) scheduleCaptureClipboardWhenDockOpens()
        expandedTransitioning = true
        expanded = expand
        updateOverlayWindowWidth()
        val duration = if (animate) DOCK_ANIM_MS else 1L
        val done = {
            expandedTransitioning = false
            expanded = expand
            updateOverlayWindowWidth()
            syncExpandedDockLayerOrder()
            syncExpandedPillTouchListener()
        }
        when {
            useOldDock -> animateOldDock(expand, duration, strip, pill, done)
            shouldUseHsuiUnifiedShell() ->
                if (expand) animateHsuiUnifiedShellExpandIn(duration, strip, pill, done)
                else animateHsuiUnifiedShellExpandOut(duration, strip, pill, done)
            expand -> animateNewDockExpandInMorph(duration, strip, pill, done)
            else -> animateNewDockExpandOutMorph(duration, strip, pill, done)
        }
    }

    /** Old dock: the pill slides in from the edge over the strip, and back out. */
    private fun animateOldDock(expand: Boolean, duration: Long, strip: View, pill: View, done: () -> Unit) {
        val root = overlayRoot ?: return
        expandedDockSlideAnimator?.cancel()
        val travel = (if (dockRight) 1 else -1) * expandedDockPillWidthPx().toFloat()
        pill.visibility = View.VISIBLE
        pill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val anim = ObjectAnimator.ofFloat(pill, View.TRANSLATION_X, if (expand) travel else 0f, if (expand) 0f else travel)
        anim.duration = duration
        anim.interpolator = if (expand) dockExpandInterpolator else dockCollapseInterpolator
        if (expand) {
            strip.visibility = View.GONE
            anim.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    expandedDockSlideAnimator = null
                    pill.setLayerType(View.LAYER_TYPE_NONE, null)
                    done()
                }
            })
        } else {
            anim.addListener(OldDockExpandListener(this, root, strip, pill) {
                strip.visibility = View.VISIBLE
                done()
            })
        }
        expandedDockSlideAnimator = anim
        anim.start()
    }

    // Visibility: user toggle, temporary hide, screen off/on, access state.

    private fun applyOverlayVisibility() {
        val root = overlayRoot ?: return
        val show = !overlayHiddenByUser && !temporarilyHidden
        if (!show && expanded) setExpanded(false, animate = false)
        root.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun hideSidebarFor(ms: Long) {
        temporarilyHidden = true
        applyOverlayVisibility()
        mainHandler.removeCallbacks(showAfterTemporaryHide)
        mainHandler.postDelayed(showAfterTemporaryHide, ms.coerceAtLeast(0L))
    }

    fun restoreOverlayAfterCapture() {
        mainHandler.removeCallbacks(showAfterTemporaryHide)
        showAfterTemporaryHide.run()
    }

    fun hideOverlayForScreenOff() {
        if (expanded) setExpanded(false, animate = false)
        overlayRoot?.alpha = 0f
        tearDownVolumeSliderOnSleep()
    }

    fun isDeviceLocked(): Boolean =
        getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    fun revealEdgeBarOnScreenWake(unlocked: Boolean = false) {
        val root = overlayRoot ?: return
        if (root.alpha >= 1f && !unlocked) return
        if (!useOldDock && !expanded) revealHsuiCollapsedEdgeBar()
        val strip = collapsedStrip ?: return
        root.viewTreeObserver.addOnPreDrawListener(EdgeBarRevealPreDrawListener(root, this, strip))
        root.invalidate()
    }

    /** Access: a flagged install, or an ended trial without premium, stops the overlay. */
    fun syncOverlayWithAccessState() {
        if (!hasOverlayAccess()) stop(this)
    }

    /** Premium, or a trial still running, and not flagged (the state PremiumModule writes). */
    fun hasOverlayAccess(): Boolean {
        val sp = getSharedPreferences(PREMIUM_PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean("flagged", false)) return false
        return sp.getBoolean("isPremium", false) || System.currentTimeMillis() < sp.getLong("trialEndsAt", 0L)
    }

    fun scheduleTrialExpiryCheck() {
        mainHandler.removeCallbacks(trialExpiryCheck)
        val endsAt = getSharedPreferences(PREMIUM_PREFS, Context.MODE_PRIVATE).getLong("trialEndsAt", 0L)
        val wait = endsAt - System.currentTimeMillis()
        if (wait > 0) mainHandler.postDelayed(trialExpiryCheck, wait)
    }

    companion object {
        const val ACTION_START_AGENT = "com.brivotix.app.action.START_AGENT"
        const val TOOL_APPS = "apps"
        const val TOOL_HIDE = "hide"
        const val TOOL_MINDFUL_FEEDS = "mindful_feeds"
        const val TOOL_BLUETOOTH = "bluetooth"
        const val TOOL_PROGRESS = "progress"
        private const val PREFS = "sideplus_overlay"
        private const val PREMIUM_PREFS = "sideplus_premium"
        private const val CHANNEL_ID = "sidebar_overlay"
        private const val NOTIFICATION_ID = 7101
        private const val COLLAPSED_TOUCH_SLOP_DP = 12
        private const val TOOL_ICON_SPACING_DP = 14
        private const val NEW_APP_LIBRARY_MAX_VISIBLE = 6
        private const val DOCK_ANIM_MS = 320L
        private const val HIDE_TOOL_MS = 5_000L
        private const val REVEAL_MS = 220L

        @JvmStatic
        var instance: SidebarOverlayService? = null
            private set

        /** A volume key is down (set by onVolumeKey for the accessibility service). */
        @JvmStatic
        var isVolumeKeyHeld = false


        /** Screen wake: fades the overlay back in once the collapsed edge bar is laid out. */
        fun startReveal(service: SidebarOverlayService, root: FrameLayout, strip: View) {
            strip.visibility = View.VISIBLE
            root.animate().cancel()
            root.animate().alpha(1f).setDuration(REVEAL_MS).start()
            service.applyCollapsedGestureExclusion()
        }

        fun start(ctx: Context) {
            val intent = Intent(ctx, SidebarOverlayService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SidebarOverlayService::class.java))
        }

        fun setOverlayVisible(visible: Boolean) {
            val svc = instance ?: return
            svc.overlayHiddenByUser = !visible
            svc.applyOverlayVisibility()
        }

        fun applyShortcutsFromPrefs() {
            val svc = instance ?: return
            svc.resyncAppLibraryShortcutEntriesForOpen()
            svc.rebuildOverlay()
        }

        fun applyAudioPillLayoutFromPrefs() {
            instance?.loadAudioPillFromPrefs()
        }

        fun reloadFromPrefs() {
            val svc = instance ?: return
            svc.loadAppearanceFromPrefs()
            svc.applyDockSideForOrientation()
            svc.rebuildOverlay()
        }

        fun applyEdgeBarLiveTuning(offsetYDp: Int, panelAlpha: Float) {
            val svc = instance ?: return
            svc.mainHandler.post {
                svc.offsetYDp = offsetYDp.coerceIn(0, 500)
                svc.panelAlpha = panelAlpha.coerceIn(0f, 1f)
                svc.collapsedStripBgPanelAlpha = -1
                svc.applyCollapsedStripBackground()
                svc.updateOverlayWindowWidth()
            }
        }

        fun hideSidebarTemporarily(ms: Long) {
            instance?.hideSidebarFor(ms)
        }

        fun previewExpandedDock(durationMs: Int) {
            val svc = instance ?: return
            svc.previewCollapseRunnable?.let { svc.mainHandler.removeCallbacks(it) }
            svc.setExpanded(true)
            val collapse = Runnable { svc.previewCollapseRunnable = null; svc.setExpanded(false) }
            svc.previewCollapseRunnable = collapse
            svc.mainHandler.postDelayed(collapse, durationMs.toLong().coerceAtLeast(0L))
        }

        fun stopExpandedDockPreview() {
            val svc = instance ?: return
            val pending = svc.previewCollapseRunnable ?: return
            svc.mainHandler.removeCallbacks(pending)
            pending.run()
        }

        fun shouldIgnoreClipboardForOemHide(): Boolean = instance?.temporarilyHidden == true

        fun isFeedFlagsEnvironmentReady(context: Context): Boolean =
            instance != null && Settings.canDrawOverlays(context)

        fun isMindfulFeedsToolInstalled(): Boolean =
            instance?.dockEntries?.any { it.toolId == TOOL_MINDFUL_FEEDS } == true
    }
}
