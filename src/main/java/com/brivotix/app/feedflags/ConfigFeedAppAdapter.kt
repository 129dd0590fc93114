package com.brivotix.app.feedflags

import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.brivotix.app.feedflags.adapters.FacebookFeedAdapter
import com.brivotix.app.feedflags.adapters.InstagramFeedAdapter
import com.brivotix.app.feedflags.adapters.RedditFeedAdapter
import com.brivotix.app.feedflags.adapters.XFeedAdapter
import com.brivotix.app.feedflags.adapters.YouTubeFeedAdapter

/**
 * Reads one app's posts from its window roots through that app's [AppFeedConfig]: a post root is a
 * node within maxPostDepth whose view id or class name the config lists and that is at least
 * minPostHeightDp tall. Its first text is the author, the other texts the caption, and its content
 * descriptions the platform labels.
 */
abstract class ConfigFeedAppAdapter(val packageName: String) {

    /** Posts the classifier flags with one of [types]; an app without config has none. */
    fun flagPosts(context: Context, roots: List<AccessibilityNodeInfo>, types: Set<FeedFlagType>): List<FeedPostSnapshot> {
        val data = FeedFlagsConfig.get(context)
        val app = data.apps[packageName] ?: return emptyList()
        if (types.isEmpty()) return emptyList()
        val classifier = FeedFlagClassifier(data)
        val minHeightPx = app.minPostHeightDp * context.resources.displayMetrics.density
        val out = mutableListOf<FeedPostSnapshot>()
        fun walk(node: AccessibilityNodeInfo?, depth: Int) {
            if (node == null || depth > app.maxPostDepth) return
            val bounds = Rect().also { node.getBoundsInScreen(it) }
            val isPost = node.viewIdResourceName in app.postRootViewIds || node.className?.toString() in app.postRootClassNames
            if (!isPost || bounds.height() < minHeightPx) {
                for (i in 0 until node.childCount) walk(node.getChild(i), depth + 1)
                return
            }
            val texts = mutableListOf<String>()
            val labels = mutableListOf<String>()
            collect(node, texts, labels, 0)
            val author = texts.firstOrNull().orEmpty()
            val caption = texts.drop(1).joinToString("\n")
            val type = classifier.classify(author, caption, labels, types) ?: return
            out += FeedPostSnapshot(
                packageName = packageName,
                viewIdResourceName = "post:" + classifier.contentHash(author, caption),
                rawText = texts.joinToString("\n"),
                flagLabel = type.label,
                matchedPhrase = emptyList(),
                bounds = bounds,
                flagType = type,
                textPreview = caption.take(80),
            )
        }
        roots.forEach { walk(it, 0) }
        return out
    }

    private fun collect(node: AccessibilityNodeInfo?, texts: MutableList<String>, labels: MutableList<String>, depth: Int) {
        if (node == null || depth > 24) return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { texts += it }
        node.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { labels += it }
        for (i in 0 until node.childCount) collect(node.getChild(i), texts, labels, depth + 1)
    }

    companion object {
        private val adapters by lazy {
            listOf(InstagramFeedAdapter(), YouTubeFeedAdapter(), XFeedAdapter(), RedditFeedAdapter(), FacebookFeedAdapter())
        }

        fun forPackage(packageName: String): ConfigFeedAppAdapter? = adapters.firstOrNull { it.packageName == packageName }
    }
}
