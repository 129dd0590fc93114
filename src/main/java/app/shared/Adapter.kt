/*
 * One class plays many unrelated roles: each constructor stores a kind code and a target object,
 * and each interface method casts target to the type that role needs, so calling a method meant
 * for another role throws ClassCastException. Roles shown include combining an array of animation
 * listeners, forwarding settings to a content builder, logging profile-installer results, closing
 * idle pooled connections, choosing image or resource loaders, collecting mapped superclasses, and
 * parsing a composition stream into a result while caching it to a temporary file that is renamed
 * once parsing succeeds.
 */
package app.shared

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.ContentInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.f0_2
import androidx.appcompat.widget.r1_2
import androidx.core.view.c_2
import androidx.core.view.f_2
import androidx.profileinstaller.ProfileInstallReceiver
import animation.DrawableBackend
import animation.DrawableBackendProvider
import com.bumptech.glide.load.data.e_2
import com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl
import com.google.android.gms.internal.play_billing.l1_2
import common.Holder
import compat.DebugLog
import compat.VibratorManagerHelper
import composition.CompositionFactory
import composition.CompositionResult
import config.Options
import connection.CoinFlipDockClickListener
import connection.ConnectionPool
import descriptors.ClassNode
import diagnostics.InstallDiagnostics
import drawable.DrawableUtil
import engine.Job
import engine.JobListener
import executor.TaskExecutor
import fetch.Fetcher
import graph.NeighborSource
import image.ImageResult
import loader.AssetFetcherFactory
import loader.Loader
import loader.RejectRunnable
import loader.ResourceLoader
import loader.ReviewLaunchListener
import loader.UriFetcherFactory
import loader.UriLoader
import media.VolumeSliderInUpdateListener
import network.UrlLoader
import pool.ObjectFactory
import reflect.ClassMapper
import state.ValueHolder
import tasks.Scheduler
import text.TextHelper
import util.Closeables
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/** Multi-purpose adapter; [kind] selects which role [target] plays. */
open class Adapter(val kind: Int, target: Any?) :
    ReviewLaunchListener,
    DrawableBackendProvider,
    NeighborSource,
    VolumeSliderInUpdateListener,
    c_2,
    InstallDiagnostics,
    ObjectFactory,
    AssetFetcherFactory,
    UriFetcherFactory,
    f0_2 {

    /**
     * Mutable and untyped: every method casts it when called, so whatever is assigned must match
     * the role of the methods that will be invoked afterwards.
     */
    var target: Any? = target

    /** Creates the default target for the given kind. */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            // Default targets per kind: 12 gets an empty ArrayDeque and 29 an empty
            // CopyOnWriteArrayList, while any kind not listed falls through to an empty
            // SparseArray.
            12 -> ArrayDeque<Any>()
            19 -> Holder(11)
            // Kinds 22 and 24 start with a null target, so any method that casts target fails
            // until a value is assigned.
            22 -> null
            23 -> ConnectionPool(Scheduler.DEFAULT)
            24 -> null
            29 -> CopyOnWriteArrayList<Any>()
            else -> SparseArray<Any>()
        },
    )

    /**
     * Kind 20, used by createDrawableBackend's sibling readers getFrameCount and getDuration,
     * which cast target back to DrawableBackend.
     */
    constructor(animatedDrawableBackend: DrawableBackend) : this(20, animatedDrawableBackend)

    /**
     * The options argument is not read; the target is always a fresh ValueHolder(false).
     */
    constructor(options: Options?) : this(4, ValueHolder(false))

    /**
     * Kind 0; the cache becomes the target that parseComposition casts to ServiceLambda.
     */
    constructor(cache: ServiceLambda?, fetcher: Fetcher?) : this(0, cache)

    /**
     * Kind 27; the wrapper type depends on the platform level, so code reading target here must
     * handle both the A_2 and the ServiceLambda form.
     */
    constructor(view: View?) : this(
        27,
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and above the view is also stored in the wrapper's o field after
            // construction.
            androidx.core.view.A_2(22, view).also { it.o = view }
        } else {
            ServiceLambda(22, view)
        },
    )

    constructor(view: TextView?) : this(6, TextHelper(view))

    /**
     * Kind 26; a, h, setExtras and build all cast target to ContentInfo.Builder, so they only work
     * on the object made here.
     */
    constructor(clip: ClipData?, source: Int) : this(26, VibratorManagerHelper.newBuilder(clip, source))

    /**
     * Target must be an AnimatedFactoryV2Impl; its g field is filled with a new DrawableUtil on
     * the first call and that same instance is reused by later calls.
     */
    override fun createDrawableBackend(key: ImageResult, bounds: Rect): DrawableBackend {
        val factory = target as com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl
        if (factory.g == null) factory.g = DrawableUtil()
        return DrawableBackend(factory.g!!, key, bounds, factory.d)
    }

    /**
     * Target must be a ContentResolver; the uri is handed to the fetcher unchanged.
     */
    override fun createUriFetcher(uri: Uri): e_2 {
        return com.bumptech.glide.load.data.a_2(target as android.content.ContentResolver, uri, 0)
    }

    /**
     * Does not read target; only the AssetManager and asset name reach the fetcher.
     */
    override fun createAssetFetcher(assets: AssetManager, name: String): e_2 {
        return com.bumptech.glide.load.data.j_2(name, 0, assets)
    }

    /**
     * Kind chooses the loader: 16 and 17 expect target to be AssetManager or Resources, 18 needs
     * no target, and every other kind casts target to Holder.
     */
    override fun createLoader(registry: RejectRunnable): Loader {
        return when (kind) {
            // Passes this adapter itself into the loader alongside the AssetManager.
            16 -> ResourceLoader(target as AssetManager, this, 0)
            // Asks the registry for a Uri to AssetFileDescriptor loader and pairs it with the
            // Resources target.
            17 -> ResourceLoader(target as Resources, registry.build(Uri::class.java, AssetFileDescriptor::class.java))
            18 -> UriLoader(this)
            else -> UrlLoader(target as Holder)
        }
    }

    override fun a(linkUri: Uri) {
        VibratorManagerHelper.setLinkUri(target as ContentInfo.Builder, linkUri)
    }

    override fun build(): f_2 {
        return f_2(Holder(VibratorManagerHelper.build(target as ContentInfo.Builder)))
    }

    /**
     * Target must be a ClassMapper; the result keeps the supertype order.
     */
    override fun collectSuperclasses(classDescriptor: Any): Iterable<Any> {
        val moduleDescriptor = target as ClassMapper
        val superTypes = (classDescriptor as ClassNode).getTypeConstructor().getSupertypes()
        val superClasses = ArrayList<ClassNode>()
        for (type in superTypes) {
            val superClassifier = type.getConstructor().getDeclarationDescriptor()?.getOriginal()
            // Supertypes whose original classifier is not a ClassNode, or is null, are dropped
            // rather than failing.
            var superClass = when (superClassifier) {
                is ClassNode -> superClassifier
                else -> null
            }
            // A non-null mapClass result replaces the class; a null result keeps the unmapped
            // class, so each ClassNode supertype yields exactly one entry.
            val substitutedClass = superClass?.let { moduleDescriptor.mapClass(it) }
            if (substitutedClass != null) {
                superClass = substitutedClass
            }
            if (superClass != null) {
                superClasses.add(superClass)
            }
        }
        return superClasses
    }

    /**
     * Target must be an r1_2; its fields n, o, p, q feed the four executor slots, r and s the two
     * listeners, and t the last argument, in that fixed order.
     */
    override fun create(): Any {
        val builder = target as androidx.appcompat.widget.r1_2
        return Job(
            builder.n as TaskExecutor,
            builder.o as TaskExecutor,
            builder.p as TaskExecutor,
            builder.q as TaskExecutor,
            builder.r as JobListener,
            builder.s as JobListener,
            builder.t as l1_2,
        )
    }

    /**
     * Smallest earliest timestamp across the child array, skipping children that report
     * Long.MIN_VALUE; e.g. children at MIN_VALUE, 50 and 20 give 20, while an empty array or
     * all-MIN_VALUE children give MIN_VALUE.
     */
    override fun getEarliestTimestamp(): Long {
        val animations = target as Array<VolumeSliderInUpdateListener>
        var earliestTimestamp = Long.MAX_VALUE
        for (animation in animations) {
            val timestamp = animation.getEarliestTimestamp()
            if (timestamp == Long.MIN_VALUE) continue
            if (timestamp < earliestTimestamp) earliestTimestamp = timestamp
        }
        return if (earliestTimestamp == Long.MAX_VALUE) Long.MIN_VALUE else earliestTimestamp
    }

    override fun e(v: Int) {}

    override fun logDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun h(linkFlags: Int) {
        VibratorManagerHelper.setFlags(target as ContentInfo.Builder, linkFlags)
    }

    /**
     * Unknown codes map to an empty name but are still logged and recorded.
     */
    override fun reportResultCode(code: Int, obj: Any?) {
        val codeNameIfKnown = when (code) {
            2 -> "RESULT_ALREADY_INSTALLED"
            1 -> "RESULT_INSTALL_SUCCESS"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            4 -> "RESULT_NOT_WRITABLE"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with obj attached, so obj must be a Throwable or
        // null for those codes.
        if (code != 6 &&
            code != 7 &&
            code != 8
        ) {
            Log.d("ProfileInstaller", codeNameIfKnown)
        } else {
            Log.e("ProfileInstaller", codeNameIfKnown, obj as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Repeats passes until no child reports progress; each pass seeks every child that is at the
     * overall earliest timestamp or already at or before time.
     */
    override fun seekTo(time: Long): Boolean {
        var seeked = false
        var needsAnotherPass: Boolean
        do {
            val targetTime = getEarliestTimestamp()
            // Returns once no child has a pending timestamp, so an empty array returns false at
            // once.
            if (targetTime == Long.MIN_VALUE) return seeked
            needsAnotherPass = false
            val animations = target as Array<VolumeSliderInUpdateListener>
            for (animation in animations) {
                val earliestTimestamp = animation.getEarliestTimestamp()
                // E.g. time 100 and children at 40 and 150: the earliest is 40, so only that child
                // seeks; the child at 150 is skipped unless it is the earliest one.
                if (earliestTimestamp == targetTime || (earliestTimestamp != Long.MIN_VALUE && earliestTimestamp <= time)) {
                    needsAnotherPass = needsAnotherPass or animation.seekTo(time)
                }
            }
            // The result is true if any pass moved a child.
            seeked = seeked || needsAnotherPass
        } while (needsAnotherPass)
        return seeked
    }

    /**
     * Stops at the first active child; an empty array yields false.
     */
    override fun hasAnyActive(): Boolean {
        val animations = target as Array<VolumeSliderInUpdateListener>
        for (animation in animations) {
            if (animation.hasAnyActive()) return true
        }
        return false
    }

    override fun q(index: Int) {}

    override fun r(index: Int, offset: Float) {}

    override fun setExtras(extras: Bundle) {
        VibratorManagerHelper.setExtras(target as ContentInfo.Builder, extras)
    }

    /**
     * Same scan as getEarliestTimestamp applied to each child's latest timestamp, with
     * Long.MIN_VALUE returned when no child has one.
     */
    override fun getLatestTimestamp(): Long {
        val animations = target as Array<VolumeSliderInUpdateListener>
        var latestTimestamp = Long.MAX_VALUE
        for (animation in animations) {
            val timestamp = animation.getLatestTimestamp()
            if (timestamp == Long.MIN_VALUE) continue
            if (timestamp < latestTimestamp) latestTimestamp = timestamp
        }
        return if (latestTimestamp == Long.MAX_VALUE) Long.MIN_VALUE else latestTimestamp
    }

    /**
     * Forwards the time to every child in array order, with no filtering.
     */
    override fun advanceAll(timeUs: Long) {
        val animations = target as Array<VolumeSliderInUpdateListener>
        for (animation in animations) {
            animation.advanceAll(timeUs)
        }
    }

    /** Closes every idle connection and cancels cleanup once the pool is empty. */
    fun closeConnections() {
        // Target must be the ConnectionPool; removal goes through the iterator so the loop can
        // drop entries while walking the list.
        val pool = target as ConnectionPool
        val i = pool.connections.iterator()
        while (i.hasNext()) {
            val connection = i.next() as CoinFlipDockClickListener
            // The lock covers both the idle check and the noNewExchanges flag, so a call cannot
            // join between them; the socket is closed after the lock is released.
            val socketToClose = synchronized(connection) {
                if (connection.calls.isEmpty()) {
                    i.remove()
                    connection.noNewExchanges = true
                    return@synchronized connection.socket!!
                } else {
                    return@synchronized null
                }
            }
            if (socketToClose != null) {
                Closeables.closeQuietly(socketToClose)
            }
        }
        // Once nothing is left in the pool, pending cleanup tasks are cancelled.
        if (pool.connections.isEmpty()) {
            pool.cleanupQueue.cancelAll()
        }
    }

    /**
     * Picks a format from content type or URL suffix, parses the stream, and when cacheKey is set
     * first writes the stream to a temp cache file and parses that file instead.
     */
    @Throws(IOException::class)
    fun parseComposition(
        context: Context,
        url: String,
        inputStream: InputStream,
        contentType: String?,
        cacheKey: String?,
    ): CompositionResult {
        val cache = target as ServiceLambda
        // A missing content type is treated as JSON, so only the URL suffix can select zip or gzip
        // in that case.
        val mimeType = contentType ?: "application/json"
        val fileExtension: ServiceLayoutLambda
        // The URL is cut at the first "?" before checking its suffix; e.g. "a/b.lottie?x=1"
        // becomes "a/b.lottie" and takes the zip branch.
        val result = if (
            mimeType.contains("application/zip") ||
            mimeType.contains("application/x-zip") ||
            mimeType.contains("application/x-zip-compressed") ||
            url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].endsWith(".lottie")
        ) {
            DebugLog.debug()
            fileExtension = ServiceLayoutLambda.ZIP
            // With a cache key the URL is passed to the factory as its key; without one the key is
            // null and the stream is read directly.
            if (cacheKey != null) {
                val file = cache.writeTempCacheFile(url, inputStream, fileExtension)
                CompositionFactory.fromZipStream(context, ZipInputStream(FileInputStream(file)), url)
            } else {
                CompositionFactory.fromZipStream(context, ZipInputStream(inputStream), null)
            }
        } else if (
            mimeType.contains("application/gzip") ||
            mimeType.contains("application/x-gzip") ||
            url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].endsWith(".tgs")
        ) {
            DebugLog.debug()
            fileExtension = ServiceLayoutLambda.GZIP
            if (cacheKey != null) {
                val file = cache.writeTempCacheFile(url, inputStream, fileExtension)
                CompositionFactory.fromJsonStream(GZIPInputStream(FileInputStream(file)), url)
            } else {
                CompositionFactory.fromJsonStream(GZIPInputStream(inputStream), null)
            }
        } else {
            DebugLog.debug()
            fileExtension = ServiceLayoutLambda.JSON
            if (cacheKey != null) {
                val file = cache.writeTempCacheFile(url, inputStream, fileExtension)
                CompositionFactory.fromJsonStream(FileInputStream(file.absolutePath), url)
            } else {
                CompositionFactory.fromJsonStream(inputStream, null)
            }
        }

        // A temp file is only promoted after parsing produced a value; the ".temp" text is removed
        // from the whole path to get the final name.
        if (cacheKey != null && result.value != null) {
            val file = File(cache.getCacheDir(), ServiceLambda.filenameForUrl(url, fileExtension, true))
            val newFile = File(file.absolutePath.replace(".temp", ""))
            val renamed = file.renameTo(newFile)
            newFile.toString()
            DebugLog.debug()
            // A failed rename only logs a warning; the parsed result is still returned.
            if (!renamed) {
                DebugLog.warning("Unable to rename cache file " + file.absolutePath + " to " + newFile.absolutePath + ".")
            }
        }
        return result
    }

    /**
     * Target must be the DrawableBackend from the kind 20 constructor; getDuration below reads the
     * same animated image.
     */
    fun getFrameCount(): Int = (target as DrawableBackend).animatedImage.getFrameCount()

    fun getDuration(): Int = (target as DrawableBackend).animatedImage.getDuration()

}
