/*
 * Finds installed icon packs by querying activities for a fixed list of theme intents, keeping
 * only packages that carry an appfilter as an XML resource, a raw resource or an asset.
 * setActiveIconPack parses the chosen pack's appfilter into two shared concurrent maps, and
 * getAppIconDrawable returns null until a pack is active. A lookup tries the component first, then
 * the package, then a guessed name, and loads the matching drawable from the pack's resources.
 * renderShortcutIconBitmap then turns any drawable into a square bitmap, enlarging and
 * circle-masking art that came from a pack.
 */
package com.brivotix.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Loads ADW-compatible icon packs and resolves app icon drawables from their appfilter.
 */
object IconPackManager {
    private const val TAG = "IconPackManager"

    /** Scale applied to icon pack art before the circular mask. */
    private const val ICON_PACK_DRAW_SCALE = 1.82f

    /**
     * Each intent is queried in turn, and packages answering several of them are deduplicated in
     * discoverIconPacks.
     */
    private val iconPackIntents =
        listOf(
            Intent("org.adw.launcher.THEMES"),
            Intent("org.adw.launcher.icons.ACTION_PICK_ICON"),
            Intent(Intent.ACTION_MAIN).addCategory("com.gau.go.launcherex.theme"),
            Intent(Intent.ACTION_MAIN).addCategory("com.novalauncher.THEME"),
            Intent(Intent.ACTION_MAIN).addCategory("com.anddoes.launcher.THEME"),
            Intent(Intent.ACTION_MAIN).addCategory("com.teslacoilsw.launcher.THEME"),
            Intent(Intent.ACTION_MAIN).addCategory("com.fede.launcher.THEME_ICONPACK"),
            Intent(Intent.ACTION_MAIN).addCategory("org.adw.launcher.icons.THEME"),
        )

    /**
     * Keys are the raw component attribute strings from the appfilter. When a key repeats, the
     * later item wins.
     */
    private val componentToDrawable = ConcurrentHashMap<String, String>()
    /**
     * Holds only the first drawable seen for each package, so it acts as a fallback when no
     * component entry matches.
     */
    private val packageToDrawable = ConcurrentHashMap<String, String>()

    /**
     * Null means no pack is active. It is written from setActiveIconPack and read by
     * getAppIconDrawable, possibly on other threads.
     */
    @Volatile
    private var activePackPackage: String? = null

    /**
     * Returns null when the pack is not installed. Every caller treats that as "no pack".
     */
    private fun iconPackResources(context: Context, packPackage: String): Resources? =
        try {
            context.createPackageContext(packPackage, Context.CONTEXT_IGNORE_SECURITY).resources
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

    /** Checks whether the pack ships appfilter.xml in its assets. */
    private fun assetAppFilterExists(res: Resources): Boolean =
        try {
            res.assets.open("appfilter.xml").close()
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Checks the same three sources, in the same order, that openAppFilterParser later opens.
     */
    private fun hasAppFilter(context: Context, packPackage: String): Boolean =
        try {
            val res = iconPackResources(context, packPackage) ?: return false
            res.getIdentifier("appfilter", "xml", packPackage) != 0 ||
                res.getIdentifier("appfilter", "raw", packPackage) != 0 ||
                assetAppFilterExists(res)
        } catch (_: Exception) {
            false
        }

    /**
     * Returns packs sorted by label, case-insensitively under US rules.
     */
    fun discoverIconPacks(context: Context): List<IconPackInfo> {
        val pm = context.packageManager
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<IconPackInfo>()
        for (intent in iconPackIntents) {
            for (resolveInfo in pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                val packageName = resolveInfo.activityInfo?.packageName ?: continue
                // The package is recorded as seen before the later checks, so a package rejected
                // once is not checked again for another intent.
                if (!seen.add(packageName)) continue
                if (packageName == context.packageName) continue
                if (!hasAppFilter(context, packageName)) continue
                // A blank or missing label falls back to the package name.
                val label = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { packageName }
                out += IconPackInfo(packageName = packageName, label = label)
            }
        }
        return out.sortedBy { it.label.lowercase(Locale.US) }
    }

    /**
     * A null or blank name deactivates icon packs and empties both maps.
     */
    fun setActiveIconPack(context: Context, packageName: String?) {
        val cleaned = packageName?.trim()?.takeIf { it.isNotEmpty() }
        // Skips reparsing when the same pack is already loaded. If that pack's component map is
        // empty, it is parsed again.
        if (cleaned == activePackPackage && (cleaned == null || componentToDrawable.isNotEmpty())) return
        activePackPackage = cleaned
        componentToDrawable.clear()
        packageToDrawable.clear()
        if (cleaned == null) return
        if (!hasAppFilter(context, cleaned)) {
            Log.w(TAG, "Icon pack has no appfilter: $cleaned")
            // A pack without an appfilter leaves no active pack, so lookups return null.
            activePackPackage = null
            return
        }
        try {
            parseAppFilter(context, cleaned)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse icon pack $cleaned", e)
            // A parse failure discards partial results, so no half-filled maps stay active.
            activePackPackage = null
            componentToDrawable.clear()
            packageToDrawable.clear()
        }
    }

    /**
     * Returns null only when none of the three sources can be opened.
     */
    private fun openAppFilterParser(res: Resources, packPackage: String): XmlPullParser? {
        val xmlId = res.getIdentifier("appfilter", "xml", packPackage)
        if (xmlId != 0) return res.getXml(xmlId)
        val rawId = res.getIdentifier("appfilter", "raw", packPackage)
        if (rawId != 0) {
            return XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
                .newPullParser()
                .apply {
                    setInput(ByteArrayInputStream(res.openRawResource(rawId).use { it.readBytes() }), null)
                }
        }
        return try {
            XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
                .newPullParser()
                .apply {
                    setInput(
                        ByteArrayInputStream(res.assets.open("appfilter.xml").use { it.readBytes() }),
                        "utf-8",
                    )
                }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Throws when resources or the appfilter cannot be opened, and setActiveIconPack catches this.
     */
    private fun parseAppFilter(context: Context, packPackage: String) {
        val res = iconPackResources(context, packPackage) ?: error("No resources for $packPackage")
        val parser = openAppFilterParser(res, packPackage) ?: error("No appfilter for $packPackage")
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "item") {
                    val component = parser.getAttributeValue(null, "component")
                    val drawable = parser.getAttributeValue(null, "drawable")
                    // Items missing either attribute are skipped. The event still has to advance
                    // here, because continue bypasses the next() at the end of the loop.
                    if (component.isNullOrBlank() || drawable.isNullOrBlank()) {
                        event = parser.next()
                        continue
                    }
                    componentToDrawable[component] = drawable
                    // Only the package part is used here. It lets a package-level fallback entry
                    // be filled even when the exact component later fails to match.
                    val cn = parseComponentFromXml(component)
                    if (cn != null) {
                        val pkg = cn.packageName
                        if (pkg != null && !packageToDrawable.containsKey(pkg)) {
                            packageToDrawable[pkg] = drawable
                        }
                    }
                }
                event = parser.next()
            }
        } finally {
            (parser as? XmlResourceParser)?.close()
        }
    }

    /**
     * Parses "ComponentInfo{pkg/cls}". For example, "ComponentInfo{com.a/.Main}" gives package
     * com.a and class com.a.Main. It returns null when the braces or the slash are missing.
     */
    private fun parseComponentFromXml(value: String): ComponentName? {
        val start = value.indexOf('{')
        val end = value.indexOf('}')
        if (start < 0 || end <= start) return null
        val inner = value.substring(start + 1, end)
        val slash = inner.indexOf('/')
        if (slash < 0) return null
        val pkg = inner.substring(0, slash)
        var cls = inner.substring(slash + 1)
        if (cls.startsWith(".")) cls = pkg + cls
        return try {
            ComponentName(pkg, cls)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The short flattened form has no braces, so the substring calls leave it whole. For example,
     * com.example.app/.MainActivity becomes com_example_app__mainactivity.
     */
    private fun guessDrawableName(component: ComponentName): String {
        val flat = component.flattenToShortString()
        return flat
            .substringAfter("{")
            .substringBefore("}")
            .replace('/', '_')
            .replace('.', '_')
            .lowercase(Locale.US)
    }

    private fun loadDrawableFromPack(
        context: Context,
        packPackage: String,
        drawableName: String,
    ): Drawable? {
        val res = iconPackResources(context, packPackage) ?: return null
        val drawableId = res.getIdentifier(drawableName, "drawable", packPackage)
        if (drawableId == 0) return null
        return try {
            // The drawable is mutated so that density and filter changes stay off its shared
            // constant state. Bitmaps are retargeted to the device density.
            res.getDrawable(drawableId, null)?.mutate()?.also {
                if (it is BitmapDrawable) {
                    it.setTargetDensity(context.resources.displayMetrics.densityDpi)
                    it.isFilterBitmap = true
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the icon-pack drawable for a target app, using the installed pack's appfilter.xml
     * to map component names to drawable resources. Returns null if pack unavailable or no match.
     */
    fun getAppIconDrawable(context: Context, targetPackage: String): Drawable? {
        val pack = activePackPackage ?: return null
        // Only apps with a launch intent can be matched, since the lookup needs a launcher
        // component.
        val launch = context.packageManager.getLaunchIntentForPackage(targetPackage) ?: return null
        val component = launch.component ?: return null
        val flat = component.flattenToString()
        // flattenToString gives the fully qualified class. An appfilter key written with the short
        // ".Class" form therefore misses this key and the bare one, and falls through to the
        // package map.
        val componentKey = "ComponentInfo{$flat}"
        val drawableName =
            componentToDrawable[componentKey]
                ?: componentToDrawable[flat]
                ?: packageToDrawable[targetPackage]
                ?: guessDrawableName(component)
        return loadDrawableFromPack(context, pack, drawableName)
    }

    private fun drawIconPackDrawable(
        drawable: Drawable,
        canvas: Canvas,
        iconPx: Int,
    ) {
        // The drawable is first rendered unscaled into its own iconPx-sized bitmap, so the scaling
        // matrix acts on pixels rather than on drawable bounds.
        val shapeBitmap = Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888)
        val shapeCanvas = Canvas(shapeBitmap)
        // A fresh copy is used so that the bounds and gravity set here do not change the caller's
        // drawable.
        val shapeDrawable =
            drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
        if (shapeDrawable is BitmapDrawable) {
            shapeDrawable.isFilterBitmap = true
            shapeDrawable.gravity = Gravity.FILL
        }
        shapeDrawable.setBounds(0, 0, iconPx, iconPx)
        shapeDrawable.draw(shapeCanvas)

        val matrix =
            Matrix().apply {
                setScale(
                    ICON_PACK_DRAW_SCALE,
                    ICON_PACK_DRAW_SCALE,
                    iconPx / 2f,
                    iconPx / 2f,
                )
            }
        // The scale is centred on the tile, so the art grows evenly in all directions and overflow
        // is clipped by the canvas.
        canvas.drawBitmap(shapeBitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * Draws an opaque circle first, then SRC_IN keeps source pixels only where the circle has
     * coverage. A non-square source is cropped to its top-left square.
     */
    private fun applyCircularMask(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        return out
    }

    /**
     * Returns a sizePx by sizePx bitmap. Pack art is enlarged and returned as a new circle-masked
     * bitmap; other drawables are drawn as-is to fill the square.
     */
    fun renderShortcutIconBitmap(
        drawable: Drawable,
        sizePx: Int,
        fromIconPack: Boolean,
    ): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val target = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()

        if (fromIconPack) {
            drawIconPackDrawable(target, canvas, sizePx)
            return applyCircularMask(out)
        }

        target.setBounds(0, 0, sizePx, sizePx)
        target.draw(canvas)
        return out
    }
}
