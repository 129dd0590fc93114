/*
 * Decides whether a supported app is showing an immersive full-screen feed, and publishes either a
 * UI state carrying the post to pause on or an empty state. requestScan serializes scans onto one
 * worker thread and folds overlapping requests into a single follow-up scan. runScan checks
 * overlay readiness, screen, prefs and per-app settings, snapshots window roots on the main
 * thread, and passes them to MindfulTrapDetector. A hit surfaces only after the user's pause delay
 * has accrued from closely spaced active-feed ticks. Once shown, it is held for a grace window and
 * latched to the package while that package stays foreground, and foreground changes drop it.
 */
package com.brivotix.app.feedflags

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs feed scans on a background worker; window roots are snapshotted on the main thread via
 * [SidePlusAccessibilityService.snapshotExternalWindowRoots].
 * Detects immersive / full-screen short-form feeds; with a flag setting on, also flags posts.
 */
internal object FeedFlagsScanEngine {
  private const val TAG = "FeedFlagsScan"
  /** How long pause chrome stays up after the last immersive hit. */
  private const val IMMERSIVE_HOLD_MS = 20_000L
  /**
   * Window in which a noted scroll counts as recent. A recent scroll marks the feed as active and
   * refreshes the hold on a shown post.
   */
  private const val SCROLL_ENGAGED_HOLD_MS = 35_000L
  /** Idle time after which accrued pause delay is reset. */
  private const val PAUSE_DELAY_IDLE_RESET_MS = 90_000L

  /**
   * Listener callbacks, window-root snapshots and delayed rescans all run on the main looper
   * through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * With a single thread, scans never overlap. Together with scanInFlight, at most one scan is
   * submitted at a time.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Set when a scan is submitted and cleared in requestScan's finally block after runScan returns.
   */
  private val scanInFlight = AtomicBoolean(false)

  /**
   * Captured by requestScan so schedulePauseDelayRescan can start a later scan itself. While it is
   * null, no rescan is scheduled.
   */
  @Volatile
  private var appContext: Context? = null

  /**
   * Only the latest deferred package is kept, so several requests made during one scan collapse
   * into one rescan of the last package.
   */
  @Volatile
  private var pendingRescanPackage: String? = null

  /**
   * Set by runScan only after the enable and per-app checks pass. isForegroundPackage falls back
   * to it when no window package is known.
   */
  @Volatile
  var lastForegroundPackage: String? = null
    private set

  /** Package last seen in the foreground window. */
  @Volatile
  private var lastForegroundWindowPackage: String? = null

  /**
   * Elapsed-realtime start of the current pause session. The session is kept across repeated hits
   * for the same package.
   */
  private var immersiveSessionStartMs: Long? = null
  private var immersiveSessionPackage: String? = null

  /**
   * Last post actually shown. It is kept for IMMERSIVE_HOLD_MS after lastImmersivePositiveAtMs, so
   * a scan that briefly misses does not hide the pause chrome.
   */
  private var stickyImmersivePost: FeedPostSnapshot? = null
  private var lastImmersivePositiveAtMs: Long = 0L

  /** Package whose immersive session is accruing toward the pause delay. */
  private var trapDetectedPackage: String? = null
  private var lastTrapPositiveAtMs: Long = 0L
  /**
   * Last detected post or blind placeholder. It is reused when a later scan misses but the delay
   * is met or the dock is latched.
   */
  private var cachedTrapPost: FeedPostSnapshot? = null
  private var pauseDelayAccruingPackage: String? = null
  /**
   * Grows only by capped gaps between consecutive active ticks for pauseDelayAccruingPackage. See
   * tickPauseDelayAccumulation.
   */
  private var pauseDelayAccumulatedMs: Long = 0L
  private var pauseDelayLastTickMs: Long? = null
  /**
   * Time of the latest active tick. It drives both the 90 s idle reset and the trap-delay grace
   * window.
   */
  private var pauseDelayLastFeedActiveAtMs: Long = 0L
  /**
   * At most one delayed rescan is pending. It is removed from the handler before being replaced.
   */
  private var pauseDelayRescanRunnable: Runnable? = null

  /** App is in immersive trap; dock pinned while this package is foreground. */
  private var pauseDockLatchedPackage: String? = null

  /**
   * Paired with lastScrollEngagedPkg, so a scroll counts only for the package that produced it.
   */
  private var lastScrollEngagedAtMs: Long = 0L
  @Volatile
  private var lastScrollEngagedPkg: String? = null

  /** Posts the last scan flagged; every published state carries them. */
  @Volatile
  private var flaggedPosts: List<FeedPostSnapshot> = emptyList()

  /**
   * Written before the listener is posted, so a reader on any thread sees the new state no later
   * than the callback.
   */
  @Volatile
  var uiState: FeedFlagsUiState = FeedFlagsUiState()
    private set

  /**
   * Only ever invoked on the main thread, via mainHandler.post.
   */
  var listener: ((FeedFlagsUiState) -> Unit)? = null

  /**
   * Exactly one caller wins the compare-and-set and submits work. The others only record their
   * package. For example, requests for B and then C arriving while A is scanning leave pending=C,
   * and one scan of C follows A.
   */
  fun requestScan(context: Context, service: SidePlusAccessibilityService, packageName: String) {
    if (!scanInFlight.compareAndSet(false, true)) {
      pendingRescanPackage = packageName
      Log.i(TAG, "defer request pkg=$packageName reason=in_flight")
      // A scan that finished between the compare-and-set and the store above did not see it.
      if (!scanInFlight.get()) requestPendingRescan(context, service)
      return
    }
    Log.i(TAG, "request pkg=$packageName")
    appContext = context.applicationContext
    worker.execute {
      try {
        runScan(context.applicationContext, service, packageName)
      } finally {
        // Clearing the flag before the recursive call lets that call win the compare-and-set.
        // Otherwise the pending package would just be stored again and never scanned.
        scanInFlight.set(false)
        requestPendingRescan(context, service)
      }
    }
  }

  private fun requestPendingRescan(context: Context, service: SidePlusAccessibilityService) {
    val pending = pendingRescanPackage ?: return
    pendingRescanPackage = null
    requestScan(context, service, pending)
  }

  /**
   * Resets session, hold, latch and all pause-delay accrual. Listeners then get a fresh empty
   * state on the main thread, and a log line is written only when a reason is given.
   */
  fun clearActiveState(reason: String = "") {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      worker.execute { clearActiveState(reason) }
      return
    }
    cancelPauseDelayRescan()
    immersiveSessionStartMs = null
    immersiveSessionPackage = null
    stickyImmersivePost = null
    lastImmersivePositiveAtMs = 0L
    pauseDockLatchedPackage = null
    clearTrapWait()
    flaggedPosts = emptyList()
    val next = FeedFlagsUiState()
    uiState = next
    mainHandler.post {
      listener?.invoke(next)
      if (reason.isNotEmpty()) {
        Log.i(TAG, "cleared reason=$reason")
      }
    }
  }

  /** Records a recent scroll in [packageName]. */
  fun noteScrollEngaged(packageName: String) {
    lastScrollEngagedPkg = packageName
    lastScrollEngagedAtMs = SystemClock.elapsedRealtime()
  }

  /**
   * Only supported packages are recorded, so accessibility events from other apps do not replace
   * the window package that isForegroundPackage compares against.
   */
  fun noteForegroundFromA11yEvent(packageName: String) {
    if (FeedFlagsConfig.SUPPORTED_PACKAGES.contains(packageName)) {
      lastForegroundWindowPackage = packageName
    }
  }

  /**
   * A null or empty package clears state only when nothing is latched. The dock's own package
   * always clears. A supported package is recorded and drops a latch held by a different package,
   * but leaves the result to the next scan. A system overlay is ignored while latched; for
   * example, opening the notification shade keeps the pause. Any other package drops the latch and
   * clears.
   */
  fun notifyForegroundPackage(pkg: String?, brivoTixPackage: String) {
    if (pkg.isNullOrEmpty()) {
      if (pauseDockLatchedPackage == null) {
        clearActiveState("foreground=$pkg")
      }
      return
    }
    if (pkg == brivoTixPackage) {
      clearActiveState("foreground=$pkg")
      return
    }
    if (FeedFlagsConfig.SUPPORTED_PACKAGES.contains(pkg)) {
      lastForegroundWindowPackage = pkg
      val latched = pauseDockLatchedPackage
      if (latched != null && pkg != latched) {
        pauseDockLatchedPackage = null
        stickyImmersivePost = null
      }
      return
    }
    if (pauseDockLatchedPackage != null && isIgnorableOverlayForeground(pkg)) {
      return
    }
    lastForegroundWindowPackage = pkg
    val latched = pauseDockLatchedPackage
    if (latched != null && pkg != latched) {
      pauseDockLatchedPackage = null
      stickyImmersivePost = null
    }
    clearActiveState("foreground=$pkg")
  }

  /** True while a recent immersive hit is held or a latched pause can still be maintained. */
  fun shouldKeepPauseChromeVisible(): Boolean {
    // Example: last hit at 100_000 ms and now 115_000 gives 15 s, under 20 s, so true. At 121_000
    // the check falls through to the latch rules.
    val now = SystemClock.elapsedRealtime()
    if (stickyImmersivePost != null && now - lastImmersivePositiveAtMs < IMMERSIVE_HOLD_MS) {
      return true
    }
    return canMaintainLatchedPause()
  }

  fun isWithinImmersiveHold(): Boolean {
    return shouldKeepPauseChromeVisible()
  }

  fun immersiveSessionPackageName(): String? = immersiveSessionPackage

  fun immersiveSessionElapsedMs(): Long {
    val start = immersiveSessionStartMs ?: return 0L
    return SystemClock.elapsedRealtime() - start
  }

  fun todayImmersiveUsedMs(context: Context): Long =
    MindfulFeedsUsageStore.getTodayTotalMs(context.applicationContext)

  /**
   * Usage is credited to the current session's package. The call is ignored when there is no
   * session or when deltaMs is zero or negative.
   */
  fun recordImmersiveUsage(context: Context, deltaMs: Long) {
    val pkg = immersiveSessionPackage ?: return
    if (deltaMs <= 0L) return
    MindfulFeedsUsageStore.addMs(context.applicationContext, deltaMs, pkg)
  }

  fun isScrollRecentlyEngaged(packageName: String): Boolean {
    if (lastScrollEngagedPkg != packageName) return false
    return SystemClock.elapsedRealtime() - lastScrollEngagedAtMs < SCROLL_ENGAGED_HOLD_MS
  }

  /**
   * Checks in order: latched package in the foreground, a system overlay on top, a recent scroll
   * in the latched package, and finally any remembered post. With a latch and a cached post, the
   * result is true whatever is in the foreground.
   */
  private fun canMaintainLatchedPause(): Boolean {
    val latched = pauseDockLatchedPackage ?: return false
    if (isForegroundPackage(latched)) return true
    if (isIgnorableOverlayInForeground()) return true
    if (isScrollRecentlyEngaged(latched)) return true
    return stickyImmersivePost != null || cachedTrapPost != null
  }

  private fun isForegroundPackage(packageName: String): Boolean {
    // The package from window events takes precedence over the last scanned package.
    val fg = lastForegroundWindowPackage ?: lastForegroundPackage
    return fg == packageName
  }

  private fun isIgnorableOverlayInForeground(): Boolean {
    val fg = lastForegroundWindowPackage ?: lastForegroundPackage ?: return false
    return isIgnorableOverlayForeground(fg)
  }

  private fun isIgnorableOverlayForeground(packageName: String): Boolean {
    // Comparison is case-insensitive. System UI packages and the framework package count as
    // overlays such as the shade or system dialogs.
    val lower = packageName.lowercase()
    return lower == "com.android.systemui" ||
      lower.endsWith(".systemui") ||
      lower == "android"
  }

  /**
   * Checks run in order and each one logs its abort reason. Only the missing-tool case also clears
   * an active post. The foreground is recorded, and a latch on another package is dropped, before
   * the immersive toggle is checked.
   */
  private fun runScan(context: Context, service: SidePlusAccessibilityService, packageName: String) {
    if (!SidebarOverlayService.isFeedFlagsEnvironmentReady(context)) {
      Log.i(TAG, "abort pkg=$packageName reason=overlay_not_ready")
      return
    }
    if (!isScreenOn(context)) {
      Log.i(TAG, "abort pkg=$packageName reason=screen_off")
      return
    }
    val prefs = FeedFlagsPrefs.load(context)
    if (!prefs.enabled || !prefs.disclosureAccepted) {
      Log.i(TAG, "abort pkg=$packageName reason=disabled_or_disclosure")
      return
    }
    if (!SidebarOverlayService.isMindfulFeedsToolInstalled()) {
      Log.i(TAG, "abort pkg=$packageName reason=mindful_tool_not_installed")
      if (uiState.activePost != null) {
        clearActiveState("tool_not_installed")
      }
      return
    }
    if (!FeedFlagsPrefs.isAppEnabled(prefs, packageName)) {
      Log.i(TAG, "abort pkg=$packageName reason=app_disabled")
      return
    }
    lastForegroundPackage = packageName
    lastForegroundWindowPackage = packageName
    val latched = pauseDockLatchedPackage
    if (latched != null && latched != packageName) {
      pauseDockLatchedPackage = null
      stickyImmersivePost = null
    }
    val flagTypes = FeedFlagsPrefs.enabledFlagTypes(prefs)
    if (!prefs.detectImmersiveFeeds && flagTypes.isEmpty()) {
      Log.i(TAG, "abort pkg=$packageName reason=immersive_off")
      return
    }

    // The service snapshot runs on the main thread, and the worker waits at most 400 ms for it. If
    // the wait expires, the list may still be empty and the scan follows the blind path. The
    // synchronized blocks guard against a late add racing the copy.
    val roots = mutableListOf<AccessibilityNodeInfo>()
    val latch = CountDownLatch(1)
    var rootsCopied = false
    mainHandler.post {
      val snapshot = service.snapshotExternalWindowRoots(packageName)
      synchronized(roots) {
        if (rootsCopied) snapshot.forEach { recycleQuietly(it) } else roots.addAll(snapshot)
      }
      latch.countDown()
    }
    latch.await(400, TimeUnit.MILLISECONDS)

    val trees = synchronized(roots) {
      rootsCopied = true
      roots.toList()
    }
    // With a flag setting on, the app's adapter reads its posts and the classifier flags them.
    flaggedPosts = ConfigFeedAppAdapter.forPackage(packageName)?.flagPosts(context, trees, flagTypes).orEmpty()
    if (!prefs.detectImmersiveFeeds) {
      trees.forEach { recycleQuietly(it) }
      publishUiState(FeedFlagsUiState())
      return
    }
    var detected: FeedPostSnapshot? = null
    // With no tree, the detector cannot run. A placeholder can still be shown when feed activity
    // or a latch says the feed is in use.
    if (trees.isEmpty()) {
      Log.i(TAG, "scan pkg=$packageName roots=0")
      val feedActive = isPauseDelayFeedActive(packageName)
      tickPauseDelayAccumulation(packageName, feedActive)
      val metrics = context.resources.displayMetrics
      publishImmersiveWithHold(
        packageName,
        immersivePostForBlindTree(packageName, prefs, metrics),
        prefs,
      )
      return
    }

    val metrics = context.resources.displayMetrics
    // There are three cases. A detector hit goes through noteTrapPositive. A miss while the feed
    // still counts as active uses the placeholder path. Otherwise an inactive tick is recorded,
    // and the cached post is reused if the delay is met for this package or the dock is latched to
    // it.
    val trap = MindfulTrapDetector.detect(packageName, trees, metrics)
    if (trap != null) {
      detected = noteTrapPositive(packageName, trap, prefs)
    } else if (isPauseDelayFeedActive(packageName)) {
      detected = immersivePostForBlindTree(packageName, prefs, metrics)
    } else {
      val feedActive = isPauseDelayFeedActive(packageName)
      tickPauseDelayAccumulation(packageName, feedActive)
      if (isPauseDelayMet(prefs) && cachedTrapPost != null && trapDetectedPackage == packageName) {
        detected = cachedTrapPost
      } else if (pauseDockLatchedPackage == packageName && cachedTrapPost != null) {
        detected = cachedTrapPost
      }
    }

    Log.i(TAG, "scan pkg=$packageName roots=${trees.size} immersive=${detected != null}")

    // Roots are recycled only after detection has finished reading them.
    trees.forEach { recycleQuietly(it) }
    publishImmersiveWithHold(packageName, detected, prefs)
  }

  /**
   * The outcomes are tried in order: a fresh hit, then a held post for the same package within 20
   * s (extended by a recent scroll), then a latched pause, then waiting inside the delay grace
   * with a rescan, and finally a full clear.
   */
  private fun publishImmersiveWithHold(
    packageName: String,
    detected: FeedPostSnapshot?,
    prefs: FeedFlagsUserPrefs,
  ) {
    val now = SystemClock.elapsedRealtime()
    // A fresh hit becomes sticky, latches the dock to this package and starts a session if none is
    // running.
    if (detected != null) {
      stickyImmersivePost = detected
      lastImmersivePositiveAtMs = now
      pauseDockLatchedPackage = packageName
      updateImmersiveSession(true, packageName)
      val state = FeedFlagsUiState(activePost = detected)
      Log.i(
        TAG,
        "result pkg=$packageName active=${detected.flagType}@${detected.bounds.top}-${detected.bounds.bottom} immersive=true hold=false",
      )
      publishUiState(state)
      return
    }

    val sticky = stickyImmersivePost
    if (sticky != null &&
      sticky.packageName == packageName &&
      now - lastImmersivePositiveAtMs < IMMERSIVE_HOLD_MS
    ) {
      if (isScrollRecentlyEngaged(packageName)) {
        lastImmersivePositiveAtMs = now
      }
      Log.i(TAG, "result pkg=$packageName active=held immersive=true hold=true")
      publishUiState(FeedFlagsUiState(activePost = sticky))
      return
    }

    if (tryPublishLatchedPause(packageName, now)) {
      return
    }

    if (isWithinTrapDelayGrace(packageName)) {
      // Example: a 30 s delay with 12 s accrued leaves 18 s remaining, and
      // schedulePauseDelayRescan clamps that to a 15 s rescan.
      val remaining = pauseDelayRemainingMs(prefs)
      if (remaining > 0L) {
        schedulePauseDelayRescan(packageName, remaining)
      }
      Log.i(
        TAG,
        "result pkg=$packageName active=waiting_delay grace=true accrued_ms=$pauseDelayAccumulatedMs remaining_ms=$remaining",
      )
      publishUiState(FeedFlagsUiState())
      return
    }

    clearStickyImmersive()
    // Trap wait is kept while latched to this package, so the cached post stays available to
    // tryPublishLatchedPause.
    if (pauseDockLatchedPackage != packageName) {
      clearTrapWait()
    }
    Log.i(TAG, "result pkg=$packageName active=none immersive=false hold=false")
    publishUiState(FeedFlagsUiState())
  }

  private fun clearStickyImmersive() {
    stickyImmersivePost = null
    lastImmersivePositiveAtMs = 0L
    updateImmersiveSession(false, "")
  }

  /**
   * Resets all pause-delay accrual and the cached post. A pending rescan is left in place; only
   * cancelPauseDelayRescan removes it.
   */
  private fun clearTrapWait() {
    trapDetectedPackage = null
    lastTrapPositiveAtMs = 0L
    cachedTrapPost = null
    pauseDelayAccruingPackage = null
    pauseDelayAccumulatedMs = 0L
    pauseDelayLastTickMs = null
    pauseDelayLastFeedActiveAtMs = 0L
  }

  /**
   * When no accessibility tree is available but the feed still looks active for this package
   * (or the dock is latched to it), build a full-screen placeholder post and show it once the
   * user's pause delay is met.
   */
  private fun immersivePostForBlindTree(
    packageName: String,
    prefs: FeedFlagsUserPrefs,
    metrics: DisplayMetrics,
  ): FeedPostSnapshot? {
    // A placeholder is built only when the feed counts as active or the dock is latched here. It
    // covers the whole display.
    val feedSignal = isPauseDelayFeedActive(packageName) || pauseDockLatchedPackage == packageName
    if (!feedSignal) return null

    // The blind scan itself counts as an active tick and adds elapsed time toward the delay.
    tickPauseDelayAccumulation(packageName, true)

    if (cachedTrapPost == null) {
      val w = metrics.widthPixels
      val h = metrics.heightPixels
      cachedTrapPost = FeedPostSnapshot(
        packageName = packageName,
        viewIdResourceName = "immersive:blind:$packageName",
        rawText = "",
        flagLabel = "Immersive feed",
        matchedPhrase = emptyList(),
        bounds = Rect(0, 0, w, h),
        flagType = FeedFlagType.IMMERSIVE,
        textPreview = "Immersive feed (a11y blind)",
      )
    }

    // Returns the placeholder only once the delay is met. Otherwise a rescan is scheduled and null
    // is returned.
    return resolvePostAfterPauseDelay(packageName, prefs, cachedTrapPost!!)
  }

  /**
   * Applies only to the accruing or trap package. Without an active timestamp, it requires some
   * accrued time. Otherwise it requires the last active tick to be within IMMERSIVE_HOLD_MS.
   */
  private fun isWithinTrapDelayGrace(packageName: String): Boolean {
    if (pauseDelayAccruingPackage != packageName && trapDetectedPackage != packageName) return false
    val now = SystemClock.elapsedRealtime()
    if (pauseDelayLastFeedActiveAtMs <= 0L) return pauseDelayAccumulatedMs > 0L
    return now - pauseDelayLastFeedActiveAtMs < IMMERSIVE_HOLD_MS
  }

  /**
   * Counts the hit as an active tick, builds the post from the hit's id, label and bounds, and
   * caches it for later misses before applying the delay.
   */
  private fun noteTrapPositive(
    packageName: String,
    trap: MindfulTrapHit,
    prefs: FeedFlagsUserPrefs,
  ): FeedPostSnapshot? {
    tickPauseDelayAccumulation(packageName, true)
    lastTrapPositiveAtMs = SystemClock.elapsedRealtime()
    val post = FeedPostSnapshot(
      packageName = packageName,
      viewIdResourceName = "immersive:${trap.id}",
      rawText = "",
      flagLabel = trap.label,
      matchedPhrase = emptyList(),
      bounds = trap.bounds,
      flagType = FeedFlagType.IMMERSIVE,
      textPreview = trap.label,
    )
    cachedTrapPost = post
    return resolvePostAfterPauseDelay(packageName, prefs, post)
  }

  /**
   * Any of these signals counts: a recent scroll, time already accrued for this package, or this
   * package being the trap package. The last two count only within IMMERSIVE_HOLD_MS of the last
   * detector hit, so a non-feed screen of the same app stops counting.
   */
  private fun isPauseDelayFeedActive(packageName: String): Boolean {
    if (isScrollRecentlyEngaged(packageName)) return true
    if (SystemClock.elapsedRealtime() - lastTrapPositiveAtMs >= IMMERSIVE_HOLD_MS) return false
    if (pauseDelayAccruingPackage == packageName && pauseDelayAccumulatedMs > 0L) return true
    if (trapDetectedPackage == packageName) return true
    return false
  }

  /**
   * If the delay is met, any pending rescan is cancelled and the post is returned. If not, a
   * rescan is scheduled for the remaining time and nothing is shown yet.
   */
  private fun resolvePostAfterPauseDelay(
    packageName: String,
    prefs: FeedFlagsUserPrefs,
    post: FeedPostSnapshot,
  ): FeedPostSnapshot? {
    if (isPauseDelayMet(prefs)) {
      cancelPauseDelayRescan()
      Log.i(
        TAG,
        "pause delay met pkg=$packageName accrued_ms=$pauseDelayAccumulatedMs delay_ms=${FeedFlagsPrefs.pauseAppearDelayMs(prefs)}",
      )
      return post
    }
    val remaining = pauseDelayRemainingMs(prefs)
    schedulePauseDelayRescan(packageName, remaining)
    Log.i(TAG, "trap waiting pause delay accrued_ms=$pauseDelayAccumulatedMs remaining_ms=$remaining")
    return null
  }

  private fun isPauseDelayMet(prefs: FeedFlagsUserPrefs): Boolean {
    // A configured delay of zero or less shows the post on the first hit.
    return FeedFlagsPrefs.pauseAppearDelayMs(prefs) <= 0L ||
      pauseDelayAccumulatedMs >= FeedFlagsPrefs.pauseAppearDelayMs(prefs)
  }

  private fun pauseDelayRemainingMs(prefs: FeedFlagsUserPrefs): Long {
    val delay = FeedFlagsPrefs.pauseAppearDelayMs(prefs)
    if (delay <= 0L) return 0L
    return (delay - pauseDelayAccumulatedMs).coerceAtLeast(0L)
  }

  private fun schedulePauseDelayRescan(packageName: String, remainingMs: Long) {
    val ctx = appContext ?: return
    val svc = SidePlusAccessibilityService.instance ?: return
    // Example: 40 ms remaining becomes 250 ms, and 60_000 becomes 15_000. The rescan later enters
    // requestScan from the main thread.
    val delay = remainingMs.coerceIn(250L, 15_000L)
    cancelPauseDelayRescan()
    pauseDelayRescanRunnable = Runnable {
      pauseDelayRescanRunnable = null
      requestScan(ctx, svc, packageName)
    }
    mainHandler.postDelayed(pauseDelayRescanRunnable!!, delay)
  }

  private fun cancelPauseDelayRescan() {
    pauseDelayRescanRunnable?.let { mainHandler.removeCallbacks(it) }
    pauseDelayRescanRunnable = null
  }

  /**
   * An inactive tick only resets, and only after more than 90 s idle for the accruing package. The
   * first active tick for a new package starts at zero without adding time. Later ticks add the
   * gap capped at 2500 ms. Example: ticks at 10_000, 11_000 and 20_000 give 0, then 1000, then
   * 2500, for 3500 ms in total.
   */
  private fun tickPauseDelayAccumulation(packageName: String, feedActive: Boolean) {
    val now = SystemClock.elapsedRealtime()
    if (!feedActive) {
      if (pauseDelayAccruingPackage == packageName &&
        pauseDelayLastFeedActiveAtMs > 0L &&
        now - pauseDelayLastFeedActiveAtMs > PAUSE_DELAY_IDLE_RESET_MS
      ) {
        pauseDelayAccumulatedMs = 0L
        pauseDelayAccruingPackage = null
        trapDetectedPackage = null
        cachedTrapPost = null
      }
      return
    }

    pauseDelayLastFeedActiveAtMs = now
    trapDetectedPackage = packageName

    if (pauseDelayAccruingPackage != packageName) {
      pauseDelayAccruingPackage = packageName
      pauseDelayAccumulatedMs = 0L
      pauseDelayLastTickMs = now
      return
    }
    val last = pauseDelayLastTickMs ?: now
    val delta = (now - last).coerceIn(0L, 2500L)
    pauseDelayAccumulatedMs += delta
    pauseDelayLastTickMs = now
  }

  /**
   * Acts only when the dock is latched to this package. If the package is no longer foreground,
   * the latch is dropped. Otherwise the sticky or cached post is shown again and the hold
   * timestamp is refreshed.
   */
  private fun tryPublishLatchedPause(packageName: String, now: Long): Boolean {
    val latched = pauseDockLatchedPackage
    if (latched != packageName) return false
    if (!isForegroundPackage(packageName)) {
      pauseDockLatchedPackage = null
      return false
    }
    val snapshot = stickyImmersivePost ?: cachedTrapPost ?: return false
    stickyImmersivePost = snapshot
    lastImmersivePositiveAtMs = now
    updateImmersiveSession(true, packageName)
    Log.i(TAG, "result pkg=$packageName active=latched immersive=true")
    publishUiState(FeedFlagsUiState(activePost = snapshot))
    return true
  }

  private fun updateImmersiveSession(inTrap: Boolean, packageName: String) {
    if (!inTrap) {
      immersiveSessionStartMs = null
      immersiveSessionPackage = null
      return
    }
    // Repeated hits for the same package keep the original start, so elapsed time runs from the
    // first hit. A different package restarts the session.
    if (immersiveSessionPackage == packageName && immersiveSessionStartMs != null) return
    immersiveSessionPackage = packageName
    immersiveSessionStartMs = SystemClock.elapsedRealtime()
  }

  private fun isScreenOn(context: Context): Boolean {
    // A missing PowerManager is treated as screen on, so scanning continues.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
    return pm.isInteractive
  }

  private fun publishUiState(state: FeedFlagsUiState) {
    val next = state.copy(flaggedPosts = flaggedPosts)
    uiState = next
    mainHandler.post { listener?.invoke(next) }
  }

  /**
   * Exceptions from recycle are swallowed, so one node cannot stop the remaining recycles or the
   * publish that follows.
   */
  private fun recycleQuietly(node: AccessibilityNodeInfo?) {
    if (node == null) return
    try {
      node.recycle()
    } catch (_: Exception) {
    }
  }
}
