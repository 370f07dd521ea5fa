/*
 * Collects content shared into the app through send intents into a persistent inbox and hands it
 * out once. stash turns the text extras and stream URIs of an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent into JSON items, copying each stream into a share_in directory. It then appends them to a
 * JSON array kept in shared preferences under KEY. take reads that array and resets it, prunes
 * share files older than seven days, and drops file items whose copy no longer exists. note and
 * noteErr record the latest action and error under separate keys in the same preferences file.
 */
package uts.sdk.modules.xsNotify

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object XsShare {

    private const val PREFS = "xs_share_v1"
    private const val KEY = "inbox"
    /**
     * At most this many files are copied per share; copied only counts successful copies, so a
     * failed URI does not use up a slot.
     */
    private const val MAX_FILES = 8
    /**
     * Caps the whole inbox, not one share; once it holds 20 items, newly stashed items are dropped
     * and older ones are kept.
     */
    private const val MAX_ITEMS = 20
    private const val MAX_BYTES = 120L * 1024 * 1024     // 单文件上限 120MB

    /** Activity 收到 ACTION_SEND / ACTION_SEND_MULTIPLE 后调用：抽取条目并排队 */
    fun stash(ctx: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        val items = JSONArray()

        // 文本
        var text = try { intent.getStringExtra(Intent.EXTRA_TEXT) ?: "" } catch (_: Throwable) { "" }
        // HTML text is read only when the plain text extra is missing or blank.
        if (text.trim().isEmpty()) {
            try {
                val html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT) ?: ""
                if (html.isNotEmpty()) text = stripHtml(html)
            } catch (_: Throwable) {}
        }
        if (text.trim().isNotEmpty()) {
            val o = JSONObject()
            o.put("kind", "text")
            try { o.put("subject", intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: "") } catch (_: Throwable) { o.put("subject", "") }
            // Text longer than 5000 characters keeps only its first 5000.
            o.put("text", if (text.length > 5000) text.substring(0, 5000) else text)
            try { o.put("from", intent.getStringExtra(Intent.EXTRA_TITLE) ?: "") } catch (_: Throwable) {}
            items.put(o)
        }

        // 文件 uri
        val uris = ArrayList<Uri>()
        // SEND carries a single stream URI and SEND_MULTIPLE a list; a failure here is noted, and
        // any text item already built is still queued.
        try {
            if (action == Intent.ACTION_SEND) {
                val u = parcelableUri(intent, Intent.EXTRA_STREAM)
                if (u != null) uris.add(u)
            } else {
                val list = parcelableUriList(intent, Intent.EXTRA_STREAM)
                if (list != null) for (u in list) uris.add(u)
            }
        } catch (t: Throwable) { noteErr(ctx, "uris", t) }

        var copied = 0
        for (u in uris) {
            if (copied >= MAX_FILES) break
            // The intent's single type is used as the MIME type for every stream; a copy that
            // throws is recorded and skipped, and a null result is skipped silently.
            val it = try { copyIn(ctx, u, intent.type ?: "") } catch (t: Throwable) { noteErr(ctx, "copy", t); null }
            if (it != null) {
                items.put(it)
                copied++
            }
        }
        // When neither text nor a file was recognised, the stored inbox is left untouched.
        if (items.length() == 0) { note(ctx, "stash empty action=$action"); return }

        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unparseable stored JSON counts as an empty inbox, so the write below replaces it.
        val exists = try { JSONArray(sp.getString(KEY, "[]") ?: "[]") } catch (t: Throwable) { JSONArray() }
        var i = 0
        // Appends in order until the inbox is full; for example, with 18 stored and 5 new items,
        // only the first 2 new ones are kept.
        while (i < items.length() && exists.length() < MAX_ITEMS) { exists.put(items.get(i)); i++ }
        sp.edit().putString(KEY, exists.toString()).commit()
        note(ctx, "stash ${items.length()} items, inbox=${exists.length()}")
    }

    /** 一次性取走排队条目并清空队列 */
    fun take(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY, "[]") ?: "[]"
        // The queue is reset before parsing, so an unreadable stored value is discarded and yields
        // an empty result.
        sp.edit().putString(KEY, "[]").commit()
        val items = try { JSONArray(raw) } catch (t: Throwable) { JSONArray() }

        // 先清理过期文件，再过滤掉文件已不存在的条目
        gcOldFiles(ctx)
        val filtered = JSONArray()
        for (i in 0 until items.length()) {
            val o = try { items.getJSONObject(i) } catch (t: Throwable) { null } ?: continue
            if (o.optString("kind") == "file") {
                val p = o.optString("path", "")
                if (p.isEmpty() || !File(p).exists()) continue
            }
            filtered.put(o)
        }

        // Returns an object with ok, n and items, where n is the count of items that survived
        // filtering.
        return "{\"ok\":true,\"n\":${filtered.length()},\"items\":$filtered}"
    }

    private fun shareDir(ctx: Context): File {
        // Uses the app's external files directory when it is available, otherwise internal
        // storage; gcOldFiles scans both locations.
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(base, "share_in")
    }

    /** 把外部 uri 拷贝到 app 目录，返回条目 JSON；目录不可用或流为空时返回 null。
     *  流的 close 放 finally；出错时把半截文件删掉再抛出。 */
    private fun copyIn(ctx: Context, uri: Uri, mime: String): JSONObject? {
        val dir = shareDir(ctx)
        // Returns null when the directory can neither be found nor created; stash then skips this
        // URI.
        if (!dir.exists() && !dir.mkdirs()) return null
        val cr = ctx.contentResolver
        val name = safeName(displayName(cr, uri), uri, mime)
        var stamp = System.currentTimeMillis()
        // Picks a timestamp prefix that is not in use; if 1000_a.pdf exists, 1001_a.pdf is tried
        // next.
        while (File(dir, "${stamp}_${name}").exists()) stamp++
        val out = File(dir, "${stamp}_${name}")

        var total = 0L
        var input: InputStream? = null
        var os: FileOutputStream? = null
        try {
            // A null stream returns before the output file is created, so nothing is left behind.
            input = cr.openInputStream(uri) ?: return null
            os = FileOutputStream(out)
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                total += n
                // The limit is checked before each write; on overflow, the catch deletes the
                // partial file and rethrows the error to stash.
                if (total > MAX_BYTES) throw IllegalStateException("文件超过 120MB")
                os.write(buf, 0, n)
            }
            os.flush()
        } catch (t: Throwable) {
            try { out.delete() } catch (_: Throwable) {}
            throw t
        } finally {
            try { input?.close() } catch (_: Throwable) {}
            try { os?.close() } catch (_: Throwable) {}
        }

        val o = JSONObject()
        o.put("kind", "file")
        // Drops everything up to the first underscore, which is the numeric prefix, and gives back
        // the sanitised name.
        o.put("name", out.name.substringAfter('_'))
        o.put("path", out.absolutePath)
        o.put("size", total)
        // The intent's MIME type wins; only when it is empty is the type guessed from the
        // extension.
        o.put("type", if (mime.isNotEmpty()) mime else guessType(out.name))
        return o
    }

    private fun displayName(cr: ContentResolver, uri: Uri): String {
        var cursor: Cursor? = null
        return try {
            cursor = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            // Only the first row is read; a missing column or a blank name yields "", which
            // safeName replaces.
            if (cursor != null && cursor.moveToFirst()) {
                val i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0) {
                    val s = cursor.getString(i)
                    if (!s.isNullOrBlank()) s else ""
                } else ""
            } else ""
        } catch (_: Throwable) { "" } finally { try { cursor?.close() } catch (_: Throwable) {} }
    }

    private fun safeName(raw: String, uri: Uri, mime: String): String {
        // Path separators and colons become underscores, and NUL characters are removed.
        var s = raw.trim().replace('/', '_').replace('\\', '_').replace(':', '_').replace("\u0000", "")
        if (s.length > 80) {
            // 尽量保留扩展名：找到最后一个点，如果它在最后 12 个字符以内，
            // 则裁剪前面的，保留 后缀+最多 40 个字符
            val dot = s.lastIndexOf('.')
            // Keeps an extension of up to 12 characters, counting the dot; a 100-character name
            // ending in .pdf becomes its first 40 characters plus .pdf. Without such an extension,
            // only the first 60 characters are kept.
            s = if (dot > 0 && s.length - dot <= 12) {
                s.substring(0, 40) + s.substring(dot)
            } else {
                s.substring(0, 60)
            }
        }
        if (s.isNotEmpty()) return s
        val seg = uri.lastPathSegment ?: ""
        // Fallback order: the URI's last path segment, then a generated name with an extension
        // chosen from the MIME type.
        if (seg.trim().isNotEmpty()) return seg.replace('/', '_')
        return "share_${System.currentTimeMillis()}${extOf(mime)}"
    }

    private fun extOf(mime: String): String = when {
        mime.startsWith("image/") -> ".jpg"
        mime == "application/pdf" -> ".pdf"
        mime.contains("word") -> ".docx"
        mime.contains("sheet") || mime.contains("excel") -> ".xlsx"
        mime.startsWith("audio/") -> ".m4a"
        mime.startsWith("video/") -> ".mp4"
        else -> ".bin"
    }

    private fun guessType(name: String): String {
        val e = name.substringAfterLast('.', "").lowercase()
        return when (e) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "txt" -> "text/plain"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/m4a"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }

    @Suppress("DEPRECATION")
    private fun parcelableUri(intent: Intent, key: String): Uri? = try {
        // An extra that is absent or not a Uri gives null.
        intent.getParcelableExtra(key) as? Uri
    } catch (_: Throwable) { null }

    @Suppress("DEPRECATION")
    private fun parcelableUriList(intent: Intent, key: String): ArrayList<Uri>? = try {
        intent.getParcelableArrayListExtra(key)
    } catch (_: Throwable) { null }

    /** 清理 7 天前的分享缓存文件 */
    private fun gcOldFiles(ctx: Context) {
        try {
            // Seven days expressed in milliseconds, measured against each file's last-modified
            // time.
            val cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
            for (d in arrayOf(shareDir(ctx), File(ctx.filesDir, "share_in"))) {
                if (!d.exists()) continue
                d.listFiles()?.forEach { f -> try { if (f.isFile && f.lastModified() < cutoff) f.delete() } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {}
    }

    private fun stripHtml(h: String): String {
        var s = try {
            // The \1 backreference makes each script or style block end at its own closing tag. If
            // the regex fails, the raw input is returned trimmed.
            Regex("<(script|style)[^>]*>[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE).replace(h, " ")
        } catch (_: Throwable) { return h.trim() }
        try {
            s = Regex("<[^>]+>").replace(s, " ")
            s = s
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            // Collapses each run of whitespace left by removed tags into one space.
            s = Regex("\\s+").replace(s, " ")
        } catch (_: Throwable) {}
        return s.trim()
    }

    /** 调试记录：最近一次的动作 / 错误 */
    fun note(ctx: Context, what: String) {
        // Overwrites _last, so only the most recent note survives; take never reads or clears it.
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("_last", what).commit()
        } catch (_: Throwable) {}
    }
    /**
     * Stores a message of the form where:ExceptionClass message under _err, replacing any previous
     * error.
     */
    fun noteErr(ctx: Context, where: String, t: Throwable) {
        try {
            val msg = "$where:${t.javaClass.simpleName} ${t.message ?: ""}"
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("_err", msg).commit()
        } catch (_: Throwable) {}
    }
}
