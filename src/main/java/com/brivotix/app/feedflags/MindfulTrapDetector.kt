/*
 * Decides whether the accessibility trees of a supported app's windows show a short-video feed.
 * detect gathers text, descriptions and a video marker from the nodes, and finds the largest node
 * covering at least a fifth of the screen. It also reads the first root's bounds. From these it
 * derives a reel-hint flag and a tallest height, then applies a per-package rule. It returns a
 * MindfulTrapHit carrying a label and the chosen rect, or null, and logs either outcome.
 */
package com.brivotix.app.feedflags

import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import java.util.LinkedHashSet

object MindfulTrapDetector {
    private const val TAG = "MindfulTrap"

    /**
     * Each hint is matched as a substring of the joined lowercase text, so "video" matches any
     * label containing that word as well as the marker added for Video class names.
     */
    private val reelHints = listOf(
        "reels",
        "reel",
        "shorts",
        "short",
        "for you",
        "foryou",
        "vertical video",
        "video",
    )

    fun detect(
        packageName: String,
        roots: List<AccessibilityNodeInfo>,
        metrics: DisplayMetrics,
    ): MindfulTrapHit? {
        if (roots.isEmpty() || packageName !in FeedFlagsConfig.SUPPORTED_PACKAGES) return null
        // The LinkedHashSet drops repeated labels, so the 64-entry cap counts distinct strings in
        // traversal order.
        val hints = LinkedHashSet<String>()
        for (root in roots) {
            collectHints(root, hints, 0, maxDepth = 48)
        }
        val hintBlob = hints.joinToString(" ").lowercase()
        val hasReelHint = reelHints.any { hintBlob.contains(it) }

        val windowBounds = rootWindowBounds(roots)
        // The fallback chain is the largest qualifying node, then the first root's bounds, then
        // the full display, so immersive is never null.
        val immersive = largestImmersiveBounds(roots, metrics) ?: windowBounds ?: fullScreenBounds(metrics)
        // With heightPixels 2400, minHeightPx is 528 and the 18% threshold below is 432.
        val minHeightPx = (metrics.heightPixels * 0.22f).toInt()
        val tallestVideo = maxOf(immersive.height(), windowBounds?.height() ?: 0)
        val hasTallVideo = tallestVideo >= minHeightPx

        val hit = when (packageName) {
            "com.facebook.katana",
            "com.instagram.android",
            "com.google.android.youtube",
            "com.twitter.android",
            -> hasReelHint || hasTallVideo || tallestVideo >= (metrics.heightPixels * 0.18f).toInt()
            // Reddit needs both a reel hint and a tall video, unless the content is tall enough on its own
            "com.reddit.frontpage",
            -> (hasReelHint && hasTallVideo) || tallestVideo >= (metrics.heightPixels * 0.18f).toInt()
            else -> false
        }
        if (!hit) {
            Log.i(
                TAG,
                "miss pkg=$packageName tall=$hasTallVideo hint=$hasReelHint h=${immersive.height()} minH=$minHeightPx",
            )
            return null
        }

        // "short" is checked first, so a blob holding both words gets Shorts. "shorts" also
        // contains "short".
        val label = when {
            "short" in hintBlob -> "Shorts"
            "reel" in hintBlob -> "Reels"
            else -> "Immersive feed"
        }
        Log.i(TAG, "hit pkg=$packageName label=$label")
        // The id joins package and label, for example "com.instagram.android:Reels".
        return MindfulTrapHit(id = "$packageName:$label", label = label, bounds = immersive)
    }

    private fun collectHints(
        node: AccessibilityNodeInfo?,
        out: MutableSet<String>,
        depth: Int,
        maxDepth: Int,
    ) {
        // Any exception ends collection below that node, while hints gathered earlier stay in the
        // set.
        if (node == null || depth > maxDepth) return
        try {
            val text = node.text?.toString()?.trim().orEmpty()
            val desc = node.contentDescription?.toString()?.trim().orEmpty()
            val cls = node.className?.toString().orEmpty()
            // The size cap is checked before each add, so the set never exceeds 64 entries.
            if (text.isNotEmpty() && out.size < 64) out.add(text)
            if (desc.isNotEmpty() && out.size < 64) out.add(desc)
            if (cls.contains("Video", ignoreCase = true) && out.size < 64) out.add("video")
            for (i in 0 until node.childCount) {
                collectHints(node.getChild(i), out, depth + 1, maxDepth)
            }
        } catch (_: Exception) {
        }
    }

    private fun fullScreenBounds(metrics: DisplayMetrics): Rect =
        Rect(0, 0, metrics.widthPixels, metrics.heightPixels)

    private fun largestImmersiveBounds(
        roots: List<AccessibilityNodeInfo>,
        metrics: DisplayMetrics,
    ): Rect? {
        // Converting to Long before multiplying keeps large display areas from overflowing Int.
        val screenArea = metrics.widthPixels.toLong() * metrics.heightPixels
        var maxArea = 0L
        var maxBounds: Rect? = null
        val minArea = (screenArea * 0.2).toLong()
        for (root in roots) {
            // The strict greater-than keeps the first node found in pre-order when areas tie. This
            // walk stops at depth 40, while hint collection goes to 48.
            walkBounds(root, minArea, 0, 40) { bounds, area ->
                if (area > maxArea) {
                    maxArea = area
                    maxBounds = bounds
                }
            }
        }
        return maxBounds
    }

    private fun rootWindowBounds(roots: List<AccessibilityNodeInfo>): Rect? {
        val root = roots.firstOrNull() ?: return null
        val bounds = Rect()
        root.getBoundsInScreen(bounds)
        // An empty or inverted rect returns null, so detect falls back to the next bounds source.
        if (bounds.width() <= 0 || bounds.height() <= 0) return null
        return bounds
    }

    private fun walkBounds(
        node: AccessibilityNodeInfo?,
        minArea: Long,
        depth: Int,
        maxDepth: Int,
        onHit: (Rect, Long) -> Unit,
    ) {
        if (node == null || depth > maxDepth) return
        try {
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            val area = bounds.width().toLong() * bounds.height()
            // The parent is reported before its children, and children are walked even when the
            // parent is too small.
            if (area >= minArea) onHit(bounds, area)
            for (i in 0 until node.childCount) {
                walkBounds(node.getChild(i), minArea, depth + 1, maxDepth, onHit)
            }
        } catch (_: Exception) {
        }
    }
}
