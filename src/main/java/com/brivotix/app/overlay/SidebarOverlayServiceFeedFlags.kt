package com.brivotix.app.overlay

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.feedflags.FeedFlagType
import com.brivotix.app.feedflags.FeedFlagsPrefs
import com.brivotix.app.feedflags.FeedFlagsScanEngine
import com.brivotix.app.feedflags.FeedFlagsUiState
import com.brivotix.app.feedflags.FeedPostSnapshot
import com.brivotix.app.feedflags.MindfulFeedsUsageStore
import com.brivotix.app.feedflags.NsfwImageClassifier
import kotlin.math.roundToInt

// Mindful Feeds overlay: the scan engine's state drives the pause pill, a bump mark at the dock edge for
// each flagged post and, with coverAdult, a cover over adult posts until revealed.

private const val FEED_FLAG_BUMP_WIDTH_DP = 24
private const val FEED_FLAG_BUMP_HEIGHT_DP = 36

/** Bump marks and adult covers on screen, keyed by the post's viewIdResourceName. */
private val feedFlagBumps = HashMap<String, EdgeBarFeedFlagBumpView>()
private val feedFlagCovers = HashMap<String, View>()
private val revealedAdultPosts = HashSet<String>()
private var nsfwClassifier: NsfwImageClassifier? = null

/** Package whose pause chrome is showing and when its shown time was last recorded. */
private var feedFlagsUsagePackage: String? = null
private var feedFlagsUsageMarkMs = 0L

/** Hooks the overlay to the scan engine and shows its current state (also after a settings change). */
fun SidebarOverlayService.attachFeedFlagsOverlay() {
    FeedFlagsScanEngine.listener = { SidebarOverlayService.instance?.onUiStateUpdate(it) }
    applyUiStateOnMain(FeedFlagsScanEngine.uiState)
}

fun SidebarOverlayService.onUiStateUpdate(state: FeedFlagsUiState) {
    mainHandler.post { applyUiStateOnMain(state) }
}

fun SidebarOverlayService.applyUiStateOnMain(state: FeedFlagsUiState) {
    val post = state.activePost
    // Immersive time is the time the pause chrome shows, credited to its app.
    val now = SystemClock.elapsedRealtime()
    feedFlagsUsagePackage?.let { MindfulFeedsUsageStore.addMs(this, now - feedFlagsUsageMarkMs, it) }
    feedFlagsUsagePackage = post?.packageName
    feedFlagsUsageMarkMs = now
    if (post != null || mindfulFeedHandleShowing || mindfulFeedMorph > 0.01f) setMindfulFeedChromeActive(post != null)
    val prefs = FeedFlagsPrefs.load(this)
    val flagged = state.flaggedPosts.associateBy { it.viewIdResourceName }
    (feedFlagBumps.keys - flagged.keys).forEach { removeFeedFlagWindow(feedFlagBumps.remove(it)) }
    (feedFlagCovers.keys - flagged.keys).forEach { removeFeedFlagWindow(feedFlagCovers.remove(it)) }
    flagged.values.forEach { p ->
        val bump = feedFlagBumps[p.viewIdResourceName]
        if (bump == null) {
            showBump(p, prefs.imageCheckAdult)
        } else {
            bump.setDockRight(dockRight)
            moveFeedFlagWindow(bump, bumpWindowParams(p))
        }
        if (prefs.coverAdult && (p.flagType == FeedFlagType.ADULT || feedFlagCovers.containsKey(p.viewIdResourceName))) coverAdultPost(p)
    }
}

private fun SidebarOverlayService.feedFlagWindowParams(w: Int, h: Int, gravity: Int, x: Int, y: Int) =
    WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity; it.x = x; it.y = y }

/** At the dock's screen edge, centred on the post. */
private fun SidebarOverlayService.bumpWindowParams(post: FeedPostSnapshot) = dp(FEED_FLAG_BUMP_HEIGHT_DP).let { h ->
    feedFlagWindowParams(
        dp(FEED_FLAG_BUMP_WIDTH_DP), h, Gravity.TOP or if (dockRight) Gravity.END else Gravity.START,
        0, post.bounds.centerY() - h / 2,
    )
}

private fun SidebarOverlayService.moveFeedFlagWindow(v: View, lp: WindowManager.LayoutParams) {
    try { windowManager?.updateViewLayout(v, lp) } catch (_: Exception) {}
}

private fun SidebarOverlayService.removeFeedFlagWindow(v: View?) {
    if (v == null) return
    try { windowManager?.removeView(v) } catch (_: Exception) {}
}

private fun SidebarOverlayService.showBump(post: FeedPostSnapshot, imageCheck: Boolean) {
    val bump = EdgeBarFeedFlagBumpView(this).apply {
        setDockRight(dockRight)
        setFlagType(post.flagType)
        contentDescription = post.flagLabel
        tag = post
        setOnClickListener { onBumpClick(it) }
    }
    try { windowManager?.addView(bump, bumpWindowParams(post)) } catch (_: Exception) { return }
    feedFlagBumps[post.viewIdResourceName] = bump
    if (imageCheck && post.flagType != FeedFlagType.ADULT) checkBumpImage(bump, post)
}

/** imageCheckAdult: the post's area of a display capture goes through the on-device image classifier. */
private fun SidebarOverlayService.checkBumpImage(bump: EdgeBarFeedFlagBumpView, post: FeedPostSnapshot) {
    val a11y = SidePlusAccessibilityService.instance ?: return
    val classifier = nsfwClassifier ?: NsfwImageClassifier(applicationContext).also { nsfwClassifier = it }
    if (!classifier.isAvailable()) return
    a11y.captureDisplayToPngAsync { path ->
        Thread {
            val shot = path?.let { BitmapFactory.decodeFile(it) }
            val r = Rect(post.bounds)
            val adult = shot != null && r.intersect(0, 0, shot.width, shot.height) &&
                classifier.classify(Bitmap.createBitmap(shot, r.left, r.top, r.width(), r.height()))
            mainHandler.post { handleBumpResult(bump, post, adult) }
        }.start()
    }
}

fun SidebarOverlayService.handleBumpResult(bump: EdgeBarFeedFlagBumpView, post: FeedPostSnapshot, adult: Boolean) {
    if (!adult || feedFlagBumps[post.viewIdResourceName] !== bump) return
    bump.crossfadeToIcon(R.drawable.ic_flag_adult)
    if (FeedFlagsPrefs.load(this).coverAdult) coverAdultPost(post)
}

/** A tap on a bump mark shakes it; on a covered adult post it reveals the post. */
fun SidebarOverlayService.onBumpClick(view: View) {
    val post = view.tag as? FeedPostSnapshot ?: return
    if (feedFlagCovers.containsKey(post.viewIdResourceName)) revealAdultPost(post) else (view as? EdgeBarFeedFlagBumpView)?.shake()
}

private fun SidebarOverlayService.coverAdultPost(post: FeedPostSnapshot) {
    val key = post.viewIdResourceName
    if (key in revealedAdultPosts) return
    val b = post.bounds
    val params = feedFlagWindowParams(b.width(), b.height(), Gravity.TOP or Gravity.START, b.left, b.top)
    feedFlagCovers[key]?.let {
        moveFeedFlagWindow(it, params)
        return
    }
    val cover = ImageView(this).apply {
        setBackgroundColor(Color.rgb(0x1A, 0x1A, 0x1A))
        setImageResource(R.drawable.ic_flag_adult)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = post.flagLabel
        setOnClickListener { revealAdultPost(post) }
    }
    try { windowManager?.addView(cover, params) } catch (_: Exception) { return }
    feedFlagCovers[key] = cover
}

fun SidebarOverlayService.revealAdultPost(post: FeedPostSnapshot) {
    revealedAdultPosts += post.viewIdResourceName
    removeFeedFlagWindow(feedFlagCovers.remove(post.viewIdResourceName))
}

/** Removes every bump mark and cover (the overlay window goes away). */
fun SidebarOverlayService.hideBump() {
    feedFlagBumps.values.forEach { removeFeedFlagWindow(it) }
    feedFlagCovers.values.forEach { removeFeedFlagWindow(it) }
    feedFlagBumps.clear()
    feedFlagCovers.clear()
}

// Dock-shell helpers the Mindful Feed files call; no file of theirs holds them.

fun SidebarOverlayService.classicDockScreenEdgeInsetPx(): Int = dp(4)

/** Height of the single-element dock artwork (104:368) at the Mindful pill's width. */
fun SidebarOverlayService.singleElementDockShellHeightPx(): Int = (mindfulFeedTargetWidthPx() * 368f / 104f).roundToInt()
