/*
 * Keeps a store of items shared into the app (plain text, links and copied files) as a JSON array
 * in SharedPreferences, with file copies kept in a "pocket" folder under the app's files
 * directory. Incoming ACTION_SEND and ACTION_SEND_MULTIPLE intents are turned into PocketItem
 * records: file streams are copied, remote image links are downloaded, and anything else is kept
 * as text or a URL. New records are merged with the stored ones, de-duplicated by id, sorted
 * newest first, pruned by age and capped in count. Every successful write, and every read through
 * getItemsJson or readItemsList, also rewrites an items.json mirror in the same folder. Items are
 * opened or re-shared through FileProvider content URIs, with read grants given to each activity
 * that can handle the intent.
 */
package com.brivotix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.UUID

object PocketStore {

    /**
     * Name of the JSON mirror file written inside the pocket folder by mirrorItemsIndex.
     */
    const val ITEMS_INDEX_FILE = "items.json"
    const val KEY_ENABLED = "enabled"
    const val KEY_ITEMS_JSON = "items_json"
    const val KEY_LAST_UPDATED_MS = "last_updated_ms"
    /**
     * 90 * 24 * 60 * 60 * 1000 = 7,776,000,000 ms. Pruning by this age happens only when a share
     * is added, not on reads.
     */
    private const val MAX_AGE_MS = 90L * 24 * 60 * 60 * 1000 // 90 days
    /**
     * Applied after pruning and sorting, so only the 150 newest items survive a merge.
     */
    private const val MAX_ITEMS = 150
    const val PREFS_NAME = "sideplus_pocket"
    private const val POCKET_DIR = "pocket"

    /**
     * text, fileName and filePath are null when absent. They are stored as empty strings and read
     * back as null when blank. filePath is set only for items backed by a copied or downloaded
     * file. sizeBytes is the file length, or the character count for text items.
     */
    data class PocketItem(
        val id: String,
        val kind: String,
        val mimeType: String,
        val title: String,
        val text: String?,
        val fileName: String?,
        val filePath: String?,
        val sizeBytes: Long,
        val createdAt: Long
    )

    /**
     * Returns true only when at least one item was built and the store was rewritten. It returns
     * false when the store is disabled, when the action is neither send variant, or when nothing
     * usable was parsed.
     */
    fun addFromShare(context: Context, intent: Intent): Boolean {
        if (!isEnabled(context)) return false

        val items = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> parseSendMultiple(context, intent)
            Intent.ACTION_SEND -> parseSend(context, intent)
            else -> emptyList()
        }.filterNotNull()

        if (items.isEmpty()) return false

        /**
         * Stored items come first, so distinctBy keeps the stored copy if a new item has the same
         * id. The list is sorted before take so that the cap drops the oldest.
         */
        val merged = (readItems(context) + items)
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt }
            .let { pruneOld(it) }
            .take(MAX_ITEMS)

        /**
         * A synchronous commit means the mirror file is rewritten only after the preferences write
         * has succeeded.
         */
        writeItems(context, merged, commit = true)
        return true
    }

    /**
     * Each listed item's file is deleted before the list is emptied. Files in the folder that no
     * item points to are left as they are.
     */
    fun clearAll(context: Context) {
        readItems(context).forEach { deleteFileForItem(it) }
        writeItems(context, emptyList(), commit = true)
    }

    /**
     * Also rewrites the items.json mirror on every call, so the mirror matches what the caller
     * receives.
     */
    fun getItemsJson(context: Context): String {
        val list = readItems(context)
        mirrorItemsIndex(context, list)
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        return arr.toString()
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    /**
     * Returns 0 until writeItems has stored a timestamp.
     */
    fun lastUpdatedMs(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_UPDATED_MS, 0L)

    /**
     * A file-backed item always goes down the file path. If its file is gone, the method returns
     * false and does not fall back to the item's text. Among text-only items, only kind "url" can
     * be opened.
     */
    fun openItem(context: Context, id: String): Boolean {
        val item = readItems(context).find { it.id == id } ?: return false
        val filePath = item.filePath
        if (!filePath.isNullOrBlank()) {
            val file = File(filePath)
            if (!file.exists()) return false
            return openFile(context, file, item.mimeType, item.fileName, item.title)
        }
        val text = item.text
        if (!text.isNullOrBlank() && item.kind == "url") {
            return openUrl(context, text.trim())
        }
        return false
    }

    fun readItemsList(context: Context): List<PocketItem> {
        val items = readItems(context)
        mirrorItemsIndex(context, items)
        return items
    }

    /**
     * The file is deleted before the list is rewritten. An unknown id returns false and leaves the
     * store untouched.
     */
    fun removeItem(context: Context, id: String): Boolean {
        val current = readItems(context).toMutableList()
        val idx = current.indexOfFirst { it.id == id }
        if (idx < 0) return false
        deleteFileForItem(current[idx])
        current.removeAt(idx)
        writeItems(context, current, commit = true)
        return true
    }

    /**
     * commit writes synchronously, so a following isEnabled or addFromShare sees the new value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .commit()
    }

    /**
     * Only file-backed items can be shared. Text and URL items in the selection are skipped, and
     * false is returned if no selected item has an existing file.
     */
    fun shareItems(context: Context, ids: List<String>): Boolean {
        if (ids.isEmpty()) return false
        val all = readItems(context)
        // The result follows stored order (newest first), not the order of ids.
        val selected = all.filter { it.id in ids }
        if (selected.isEmpty()) return false

        val fileItems = selected.filter { !it.filePath.isNullOrBlank() }
        if (fileItems.isEmpty()) return false

        val uris = arrayListOf<Uri>()
        val sharedItems = arrayListOf<PocketItem>()
        for (item in fileItems) {
            val file = File(item.filePath ?: continue)
            if (!file.exists()) continue
            val uri = FileProvider.getUriForFile(
                context,
                "com.brivotix.app.sideplus.fileprovider",
                file
            )
            uris.add(uri)
            sharedItems.add(item)
        }
        if (uris.isEmpty()) return false

        val shareMime = resolveShareMime(sharedItems)
        // A single URI uses ACTION_SEND with one EXTRA_STREAM. Several URIs use
        // ACTION_SEND_MULTIPLE with a list.
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, uris[0])
                type = shareMime
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                type = shareMime
            }
        }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so both
        // the inner intent and the chooser get it in that case.
        val fromActivityContext = context is Activity
        if (!fromActivityContext) {
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Besides the flag on the intent, read access to every URI is granted explicitly to each
        // package whose activity resolves the send intent.
        for (u in uris) {
            grantUriToIntentHandlers(context, send, u)
        }

        val chooser = Intent.createChooser(send, "Share Pocket items")
        // The chooser carries its own read flag and task flag, separate from the wrapped intent.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (!fromActivityContext) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any failure to start the chooser is reported as false rather than thrown.
        return try {
            context.startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun appContext(context: Context): Context = context.applicationContext

    /**
     * Tries the stream first. If no stream was given or its copy failed, it falls through to the
     * text, where a remote image link is downloaded and anything else becomes a "url" or "text"
     * item. It returns null when there is neither a saved file nor text.
     */
    private fun buildItemFromShare(
        context: Context,
        shareIntent: Intent,
        mimeRaw: String?,
        textRaw: String?,
        streamUri: Uri?
    ): PocketItem? {
        val mime = mimeRaw?.lowercase() ?: ""
        val text = textRaw?.trim().orEmpty()
        val now = System.currentTimeMillis()
        // The id is "p_", then the current millis, then the first 8 characters of a random UUID.
        // The same id also prefixes the names of the item's files.
        val id = "p_${now}_${UUID.randomUUID().toString().take(8)}"

        if (streamUri != null) {
            // The persistable grant is taken before the stream is read, and only when the sender
            // offered one.
            maybeTakePersistableUriPermission(context, shareIntent, streamUri)
            val resolvedMime = resolveMime(context, streamUri, mime)
            // Falls back to "<id>.<ext>" when the provider gives no display name.
            val name = queryDisplayName(context, streamUri)
                ?: defaultFileName(resolvedMime, id)
            val kind = kindForMime(resolvedMime, name)
            val saved = persistStreamToPocket(context, streamUri, id, name, resolvedMime)
            if (saved != null) {
                // Shared text, when present, becomes both the title and the text of a file item.
                // Otherwise the file name is the title.
                return PocketItem(
                    id = id,
                    kind = kind,
                    mimeType = resolvedMime,
                    title = if (text.isNotEmpty()) text else name,
                    text = if (text.isNotEmpty()) text else null,
                    fileName = saved.name,
                    filePath = saved.absolutePath,
                    sizeBytes = saved.length(),
                    createdAt = now
                )
            }
        }

        if (text.isNotEmpty()) {
            // If the download fails, the link is still kept below as a "url" item.
            if (looksLikeRemoteImageUrl(text)) {
                val remote = downloadRemoteToPocket(context, text, id)
                if (remote != null) {
                    val (file, mime) = remote
                    return PocketItem(
                        id = id,
                        kind = "image",
                        mimeType = mime,
                        title = text,
                        text = text,
                        fileName = file.name,
                        filePath = file.absolutePath,
                        sizeBytes = file.length(),
                        createdAt = now
                    )
                }
            }

            // Only http or https text becomes "url", with MIME "text/uri-list". Other text gets
            // "text/plain" and a title taken from its first line.
            val kind = if (looksLikeHttpUrl(text)) "url" else "text"
            return PocketItem(
                id = id,
                kind = kind,
                mimeType = if (kind == "url") "text/uri-list" else "text/plain",
                title = titleFromText(text),
                text = text,
                fileName = null,
                filePath = null,
                sizeBytes = text.length.toLong(),
                createdAt = now
            )
        }

        return null
    }

    /**
     * The extension comes from MimeTypeMap, for example "image/png" gives "<id>.png". A MIME type
     * with no known extension gives "<id>.bin".
     */
    private fun defaultFileName(mime: String, id: String): String {
        val ext = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mime)?.takeIf { it.isNotBlank() } ?: "bin"
        return "$id.$ext"
    }

    /**
     * Items without a file are a no-op, and delete failures are swallowed so removal of the record
     * still proceeds.
     */
    private fun deleteFileForItem(item: PocketItem) {
        val path = item.filePath ?: return
        try {
            File(path).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Blocks the calling thread until the download completes. Any error yields null.
     */
    private fun downloadRemoteToPocket(context: Context, url: String, id: String): Pair<File, String>? {
        var partial: File? = null
        return try {
            val cleanUrl = url.trim()
            val ext = cleanUrl.substringBefore('?').substringAfterLast('.', "jpg").lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/jpeg"
            val out = uniqueFile(pocketDir(context), "${id}_remote.${ext}")
            partial = out
            URL(cleanUrl).openStream().use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            out to mime
        } catch (_: Exception) {
            partial?.delete()
            null
        }
    }

    /**
     * Returns the URI of the first clip item that has one, skipping text-only items.
     */
    private fun extractFromClipData(intent: Intent): Uri? {
        val clip = intent.clipData ?: return null
        for (i in 0 until clip.itemCount) {
            val uri = clip.getItemAt(i)?.uri
            if (uri != null) return uri
        }
        return null
    }

    /**
     * Search order: EXTRA_TEXT as a CharSequence, EXTRA_TEXT as a String, EXTRA_HTML_TEXT, then
     * the first clip item's text or URI string. The first non-empty trimmed value wins, and ""
     * means nothing was found.
     */
    private fun extractShareText(intent: Intent): String {
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { seq ->
            if (seq.isNotEmpty()) return seq.toString().trim()
        }
        intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        intent.getStringExtra(Intent.EXTRA_HTML_TEXT)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val clip = intent.clipData ?: return ""
        for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i) ?: continue
            item.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // A clip URI may be returned as text, so an http link shared only through clip data
            // can still become a "url" item.
            item.uri?.toString()?.trim()?.takeIf { it.isNotEmpty() && looksLikeHttpUrl(it) }?.let { return it }
        }
        return ""
    }

    private fun extractSingleUri(intent: Intent): Uri? {
        // On API 33 and later, the typed getter is used. Older releases read a Parcelable and keep
        // it only if it is a Uri.
        val singleUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        // Falls back to clip data when EXTRA_STREAM holds no Uri.
        return singleUri ?: extractFromClipData(intent)
    }

    private fun extractStreamUris(intent: Intent): List<Uri> {
        val multiple: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }
        // A non-empty EXTRA_STREAM list wins. Otherwise the result is the single-URI lookup
        // wrapped in a list, or an empty list.
        if (!multiple.isNullOrEmpty()) return multiple
        return extractSingleUri(intent)?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Queries activities matching the intent with MATCH_DEFAULT_ONLY and grants read access on the
     * URI to each of their packages. Entries without activityInfo are skipped.
     */
    private fun grantUriToIntentHandlers(context: Context, intent: Intent, uri: Uri) {
        val pm = context.packageManager
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        for (ri in resolved) {
            val pkg = ri.activityInfo?.packageName ?: continue
            context.grantUriPermission(
                pkg,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    private fun kindForMime(mime: String, fileName: String? = null): String {
        val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        // The document check runs first and matches either the file extension or the MIME type.
        // Because "txt" and "text/plain" are in the office sets, "notes.txt" becomes "document",
        // not "text". Examples: "photo.jpg" with "image/jpeg" gives "image", and "data.json" with
        // "application/json" gives "file".
        if (ext == "pdf" || mime == "application/pdf" ||
            ext in SPREADSHEET_EXTS || mime in SPREADSHEET_MIMES ||
            ext in OFFICE_DOC_EXTS || mime in OFFICE_DOC_MIMES
        ) {
            return "document"
        }
        return when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            mime == "application/pdf" -> "document"
            mime.startsWith("text/") -> "text"
            else -> "file"
        }
    }

    /**
     * Grants access, then starts ACTION_VIEW directly. If no activity matches, it retries through
     * a chooser, which always gets the new-task flag. Any other failure returns false.
     */
    private fun launchViewIntent(
        context: Context,
        uri: Uri,
        mime: String,
        chooserTitle: String
    ): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        return try {
            grantUriToIntentHandlers(context, intent, uri)
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            try {
                val chooser = Intent.createChooser(intent, chooserTitle)
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(chooser)
                true
            } catch (_: Exception) {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The scheme test ignores case and leading or trailing spaces. The text is not otherwise
     * validated as a URL.
     */
    private fun looksLikeHttpUrl(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
    }

    private fun looksLikeRemoteImageUrl(value: String): Boolean {
        if (!looksLikeHttpUrl(value)) return false
        val urlPath = value.trim().substringBefore('?').substringBefore('#')
        return urlPath.endsWith(".jpg", ignoreCase = true) ||
            urlPath.endsWith(".jpeg", ignoreCase = true) ||
            urlPath.endsWith(".png", ignoreCase = true) ||
            urlPath.endsWith(".webp", ignoreCase = true) ||
            urlPath.endsWith(".gif", ignoreCase = true)
    }

    private fun maybeTakePersistableUriPermission(
        context: Context,
        shareIntent: Intent,
        uri: Uri
    ) {
        // Only content URIs can carry persistable grants. The permission is taken only when the
        // share intent has FLAG_GRANT_PERSISTABLE_URI_PERMISSION, and any failure is ignored.
        if (uri.scheme != "content") return
        try {
            val flags = shareIntent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            if (flags != 0) {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        } catch (_: Exception) {
        }
    }

    private fun mirrorItemsIndex(
        context: Context,
        items: List<PocketItem>,
        json: String? = null
    ) {
        try {
            // When JSON is passed in, it is written verbatim. Otherwise the list is re-sorted
            // newest first and serialized the same way writeItems does.
            val payload = json ?: run {
                val arr = JSONArray()
                items.sortedByDescending { it.createdAt }.forEach { arr.put(toJson(it)) }
                arr.toString()
            }
            // Write errors are swallowed so a failed mirror never fails the caller.
            File(pocketDir(context), ITEMS_INDEX_FILE).writeText(payload)
        } catch (_: Exception) {
        }
    }

    private fun openFile(
        context: Context,
        file: File,
        mimeRaw: String,
        fileName: String?,
        title: String
    ): Boolean {
        val mime = resolveMimeForOpen(file, mimeRaw, fileName)
        val uri = FileProvider.getUriForFile(
            context,
            "com.brivotix.app.sideplus.fileprovider",
            file
        )
        // The chooser title falls back to the file name, then to "Open file".
        val chooserTitle = title.ifBlank { fileName ?: "Open file" }
        return launchViewIntent(context, uri, mime, chooserTitle) ||
            launchViewIntent(context, uri, "*/*", chooserTitle)
    }

    private fun openUrl(context: Context, url: String): Boolean {
        if (url.isBlank()) return false
        // The new-task flag is always added here, whatever kind of context is passed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Always returns one entry, which is null when buildItemFromShare found neither a stream nor
     * text.
     */
    private fun parseSend(context: Context, intent: Intent): List<PocketItem?> {
        val stream = extractSingleUri(intent)
        return listOf(
            buildItemFromShare(context, intent, intent.type, extractShareText(intent), stream)
        )
    }

    private fun parseSendMultiple(context: Context, intent: Intent): List<PocketItem?> {
        val mime = intent.type ?: ""
        val streams = extractStreamUris(intent)
        // With no stream URIs, the intent is handled like a single send.
        if (streams.isEmpty()) return parseSend(context, intent)
        val sharedText = extractShareText(intent)
        // Each stream becomes its own item, with the same shared text as the title of each.
        return streams.map { uri ->
            buildItemFromShare(context, intent, mime, sharedText, uri)
        }
    }

    private fun persistStreamToPocket(
        context: Context,
        source: Uri,
        id: String,
        fileName: String?,
        mime: String
    ): File? {
        var partial: File? = null
        return try {
            // URIs inside the app's own storage are never copied. Returning null makes
            // buildItemFromShare fall back to the shared text.
            if (isAppPrivateUri(context, source)) return null
            val raw = if (fileName.isNullOrBlank()) defaultFileName(mime, id) else fileName
            val safeName = sanitizeFileName(raw)
            // The stored name is "<id>_<sanitized name>". uniqueFile adds a counter if it already
            // exists.
            val out = uniqueFile(pocketDir(context), "${id}_$safeName")
            partial = out
            // A null input stream from the resolver yields null, with no item file recorded.
            context.contentResolver.openInputStream(source)?.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            } ?: return null
            out
        } catch (_: Exception) {
            partial?.delete()
            null
        }
    }

    private fun isAppPrivateUri(context: Context, uri: Uri): Boolean {
        return when (uri.scheme?.lowercase()) {
            "file" -> {
                // A file URI with no path is treated as private, so it is not copied.
                val path = uri.path ?: return true
                val target = File(path).canonicalPath
                val base = File(context.applicationInfo.dataDir).canonicalPath
                // The separator check stops a sibling folder that shares the prefix, such as
                // ".../app2" beside ".../app", from counting as inside.
                target == base || target.startsWith(base + File.separator)
            }
            "content" -> uri.authority == "com.brivotix.app.sideplus.fileprovider"
            else -> false
        }
    }

    private fun pocketDir(context: Context): File {
        val dir = File(context.filesDir, POCKET_DIR)
        // mkdirs is called on every access so the folder exists before any write. Its result is
        // not checked.
        dir.mkdirs()
        return dir
    }

    private fun pruneOld(items: List<PocketItem>): List<PocketItem> {
        // Example: with now at T, an item created at T - 91 days is dropped and one at T - 89 days
        // is kept.
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        return items.filter { it.createdAt >= cutoff }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        // File URIs use their last path segment. If the query throws, the last segment is also
        // used.
        if (uri.scheme == "file") return uri.lastPathSegment
        val cursor = try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )
        } catch (_: Exception) {
            return uri.lastPathSegment
        } ?: return null
        return try {
            cursor.use {
                if (!it.moveToFirst()) return@use null
                val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) it.getString(idx) else null
            }
        } catch (_: Exception) {
            uri.lastPathSegment
        }
    }

    /**
     * A missing key reads as "[]". Malformed JSON gives an empty list, non-object entries are
     * skipped, and the result is sorted newest first.
     */
    private fun readItems(context: Context): List<PocketItem> {
        val raw = appContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS_JSON, "[]").orEmpty()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(toItem(o))
                }
            }.sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun resolveMime(context: Context, uri: Uri, fallback: String): String {
        val fromResolver = try {
            context.contentResolver.getType(uri)?.lowercase().orEmpty()
        } catch (_: Exception) {
            ""
        }
        if (fromResolver.isNotEmpty()) return fromResolver
        if (fallback.isNotEmpty() && fallback != "*/*") return fallback
        val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.lowercase().orEmpty()
            .ifBlank { fallback.ifBlank { "application/octet-stream" } }
    }

    private fun resolveMimeForOpen(
        file: File,
        mimeRaw: String,
        fileName: String?
    ): String {
        val mime = mimeRaw.lowercase()
        val genericMime = mime.isEmpty() || mime == "*/*" ||
            mime == "application/octet-stream"
        if (!genericMime) return mime

        // The extension comes from fileName when it is not blank, otherwise from the stored file's
        // name. A fileName without a dot gives an empty extension.
        val ext = fileName?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.substringAfterLast('.', "").lowercase()
        } ?: file.name.substringAfterLast('.', "").lowercase()

        val fromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.lowercase()
        if (!fromExt.isNullOrBlank()) return fromExt

        return when (ext) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "csv" -> "text/csv"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "txt" -> "text/plain"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            else -> mime.ifBlank { "*/*" }
        }
    }

    private fun resolveShareMime(items: List<PocketItem>): String {
        val mimes = items.mapNotNull { item ->
            item.filePath?.let { path ->
                resolveMimeForOpen(File(path), item.mimeType, item.fileName)
            }
        }.distinct()
        if (mimes.size == 1) return mimes[0]
        val majors = mimes.map { it.substringBefore('/') }.distinct()
        if (majors.size == 1) return "${majors[0]}/*"
        return "*/*"
    }

    private fun sanitizeFileName(raw: String): String {
        val cleaned = raw.trim().ifBlank { "shared" }
        // Replaces each of \ / : * ? " < > | with "_" and cuts the result to 120 characters. A
        // blank name becomes "shared".
        return cleaned.replace(Regex("""[\\/:*?"<>|]"""), "_").take(120)
    }

    private fun titleFromText(text: String): String {
        val line = text.lineSequence().firstOrNull()?.trim().orEmpty()
        // A first line longer than 80 characters keeps 77 characters plus "...", so the title
        // never exceeds 80.
        return if (line.length <= 80) line else line.take(77) + "..."
    }

    /**
     * Missing keys take defaults: kind "file", title "Shared item", and 0 for size and time. Blank
     * text, fileName and filePath become null, reversing toJson.
     */
    private fun toItem(o: JSONObject): PocketItem =
        PocketItem(
            id = o.optString("id", ""),
            kind = o.optString("kind", "file"),
            mimeType = o.optString("mimeType", ""),
            title = o.optString("title", "Shared item"),
            text = o.optString("text", "").takeIf { it.isNotBlank() },
            fileName = o.optString("fileName", "").takeIf { it.isNotBlank() },
            filePath = o.optString("filePath", "").takeIf { it.isNotBlank() },
            sizeBytes = o.optLong("sizeBytes", 0L),
            createdAt = o.optLong("createdAt", 0L)
        )

    private fun toJson(item: PocketItem): JSONObject =
        JSONObject().apply {
            // Null fields are written as empty strings, which toItem turns back into null.
            put("id", item.id)
            put("kind", item.kind)
            put("mimeType", item.mimeType)
            put("title", item.title)
            put("text", item.text ?: "")
            put("fileName", item.fileName ?: "")
            put("filePath", item.filePath ?: "")
            put("sizeBytes", item.sizeBytes)
            put("createdAt", item.createdAt)
        }

    /**
     * Splits the name at its first dot and appends _1, _2 and so on, for example "a.tar.gz" then
     * "a_1.tar.gz". A name starting with a dot gets the counter at its end.
     */
    private fun uniqueFile(dir: File, name: String): File {
        var out = File(dir, name)
        var idx = 1
        while (out.exists()) {
            val dot = name.indexOf('.')
            val base = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            out = File(dir, "${base}_$idx$ext")
            idx++
        }
        return out
    }

    /**
     * Sorts newest first, then stores the JSON array and the current time as the last-update
     * stamp.
     */
    private fun writeItems(
        context: Context,
        items: List<PocketItem>,
        commit: Boolean = false
    ) {
        val sorted = items.sortedByDescending { it.createdAt }
        val arr = JSONArray()
        sorted.forEach { arr.put(toJson(it)) }
        val json = arr.toString()
        val prefs = appContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(KEY_ITEMS_JSON, json)
            .putLong(KEY_LAST_UPDATED_MS, System.currentTimeMillis())
        // With apply the write is asynchronous and treated as successful. With commit, the mirror
        // is rewritten only if the commit succeeded.
        val ok = if (commit) editor.commit() else {
            editor.apply()
            true
        }
        if (ok) {
            mirrorItemsIndex(context, sorted, json)
        }
    }

    /**
     * The extension and MIME sets below make kindForMime classify spreadsheets, office files and
     * plain text files as "document".
     */
    private val SPREADSHEET_EXTS = setOf(
        "xls", "xlsx", "csv", "ods", "tsv"
    )
    private val OFFICE_DOC_EXTS = setOf(
        "doc", "docx", "odt", "rtf", "ppt", "pptx", "odp", "txt"
    )
    private val SPREADSHEET_MIMES = setOf(
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.oasis.opendocument.spreadsheet",
        "text/csv",
        "text/comma-separated-values"
    )
    private val OFFICE_DOC_MIMES = setOf(
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.presentation",
        "application/rtf",
        "text/plain"
    )
}
