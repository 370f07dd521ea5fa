/*
 * Schedules reminders as exact alarms, shows them as notifications when they fire, and optionally
 * plays a local audio file or speaks the text. Every request from script enters through call,
 * which always returns a JSON string. schedule stores a record in SharedPreferences and arms an
 * alarm. onFire later reads that record back, posts the notification, speaks, and then either
 * advances a repeating reminder or deletes it. rearmAll replays the stored records, and lastInfo
 * reports the _last/_err diagnostic keys that note and noteErr write to the same store.
 */
package uts.sdk.modules.xsNotify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AdaptiveIconDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.io.FileInputStream
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 提醒调度（私有原生能力）
 *
 * 方案：
 *   - 用 AlarmManager.setAlarmClock 写入"到点触发"的精确闹钟（失败时依次退回 setExactAndAllowWhileIdle / setExact / set）；
 *   - 闹钟触发后由原生构建并发通知；若开启朗读，优先播放本地音频文件，失败才回退 TTS；
 *   - 提醒记录持久化到 SharedPreferences，可由 [rearmAll] 重新布防；
 *   - 循环提醒（每天/每周/每月）在触发后自动推进下一次并重新 arm。
 *
 * 入口统一 [call]：同步返回 JSON 字符串。
 */
object XsNotify {

    /**
     * Reminder records live in this store under "r_<id>" keys, next to the diagnostic keys "_last"
     * and "_err".
     */
    const val PREFS = "xs_notify_v1"
    const val CHANNEL = "xs_remind"

    // 把强引用攒在模块级 static，避免 GC 把正在播的 MediaPlayer / 其 fd 带走
    private val PLAYING = arrayListOf<MediaPlayer>()
    /**
     * Holds the file streams whose descriptors feed the players in PLAYING. Both lists are filled
     * together in playAudio and emptied when playback completes.
     */
    private val STREAMS = arrayListOf<FileInputStream>()

    /** android.app.NotificationManager.notify 的 id 必须是 int；把业务 id 映射到固定区间 */
    private fun nid(id: Int) = 40000 + (id % 10000)
    /**
     * Record key for an id, e.g. 7 → "r_7". cancelAll, list and rearmAll pick out records only by
     * this "r_" prefix.
     */
    private fun key(id: Int) = "r_" + id

    /* ──────────── 统一入口 ──────────── */

    fun call(api: String, optsJson: String): String {
        // A missing context becomes an error result rather than an exception, so call returns a
        // JSON string on every path.
        val ctx = try { appContext() } catch (e: Throwable) {
            return err("拿不到 App 上下文：" + (e.message ?: e.javaClass.simpleName))
        }
        // Blank options become an empty object so every handler falls back to its defaults.
        val opts = if (optsJson.isBlank()) JSONObject() else try {
            JSONObject(optsJson)
        } catch (e: Throwable) {
            return err("参数不是合法 JSON")
        }
        // Any exception a handler throws is reported as {"ok":false,"msg":"[api] Type message"}.
        try {
            return when (api) {
                "schedule"   -> schedule(ctx, opts)
                "cancel"     -> cancel(ctx, opts.optInt("id", 0))
                "cancelAll"  -> cancelAll(ctx)
                "list"       -> list(ctx)
                "now"        -> showNow(ctx, opts)
                "alive"      -> ok()
                "last"       -> lastInfo(ctx)
                "takeShare"  -> XsShare.take(ctx)   // 取走"系统分享过来的图片"队列
                "shareInfo"  -> shareInfo(ctx)      // 分享接收诊断
                else         -> err("未知接口：" + api)
            }
        } catch (e: Throwable) {
            return err("[" + api + "] " + e.javaClass.simpleName + " " + (e.message ?: ""))
        }
    }

    /* ──────────── 调度 ──────────── */

    private fun schedule(ctx: Context, o: JSONObject): String {
        // The id must be positive. "at" is epoch seconds, which setAlarm multiplies by 1000.
        val id = o.optInt("id", 0)
        if (id <= 0) return err("缺少 id")
        val at = o.optLong("at", 0L)
        if (at <= 0L) return err("缺少到点时间 at")
        // An unrecognised repeat value is stored as "none", so the reminder fires once.
        val repeat = normRepeat(o.optString("repeat", "none"))
        val rec = JSONObject().apply {
            put("id", id)
            put("title", o.optString("title", "提醒"))
            put("body", o.optString("body", ""))
            put("at", at)
            put("repeat", repeat)
            put("speak", o.optInt("speak", 1))
            put("audio", o.optString("audio", ""))
            // A monthly reminder keeps its day of month, so a short month does not pull later ones earlier.
            if (repeat == "monthly") put("day", Calendar.getInstance().apply { timeInMillis = at * 1000L }.get(Calendar.DAY_OF_MONTH))
        }
        // Scheduling an existing id overwrites its record. fireIntent reuses the same request code
        // with FLAG_UPDATE_CURRENT, so the earlier alarm is replaced too.
        store(ctx).edit().putString(key(id), rec.toString()).apply()
        setAlarm(ctx, id, at)
        return ok()
    }

    private fun cancel(ctx: Context, id: Int): String {
        if (id <= 0) return err("缺少 id")
        // The record is removed before the alarm is cancelled. A fire that slips in between finds
        // no record, and onFire returns without notifying.
        store(ctx).edit().remove(key(id)).apply()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling works because fireIntent rebuilds an equal PendingIntent: same component,
        // action and request code.
        try { am.cancel(fireIntent(ctx, id)) } catch (e: Throwable) { /* ignore */ }
        // Clears any shown notification, which uses the id from nid, e.g. 12345 → 40000 + 2345 =
        // 42345.
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(nid(id))
        } catch (e: Throwable) { /* ignore */ }
        return ok()
    }

    private fun cancelAll(ctx: Context): String {
        val sp = store(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only "r_" keys with a numeric suffix get their alarm cancelled. A key like "r_x" is
        // skipped but still wiped by clear below.
        for (k in sp.all.keys) {
            if (k == null || !k.startsWith("r_")) continue
            val idStr = k.substring(2)
            val id = idStr.toIntOrNull() ?: continue
            try { am.cancel(fireIntent(ctx, id)) } catch (e: Throwable) { /* ignore */ }
        }
        // clear() empties the whole store, including the _last and _err diagnostics.
        sp.edit().clear().apply()
        return ok()
    }

    /**
     * Records that fail to parse are skipped, so n counts only readable items.
     */
    private fun list(ctx: Context): String {
        val sp = store(ctx)
        val arr = JSONArray()
        for (k in sp.all.keys) {
            if (k == null || !k.startsWith("r_")) continue
            val v = sp.getString(k, "") ?: continue
            if (v.isEmpty()) continue
            try { arr.put(JSONObject(v)) } catch (e: Throwable) { /* skip */ }
        }
        return "{\"ok\":true,\"n\":" + arr.length() + ",\"items\":" + arr.toString() + "}"
    }

    /** 立刻展示一条（测试用；speak=1 时一并念） */
    private fun showNow(ctx: Context, o: JSONObject): String {
        // With the defaults, id 9999 gives notification id 49999. speak defaults to 0 here,
        // whereas schedule stores 1.
        val id = o.optInt("id", 9999)
        val title = o.optString("title", "测试提醒")
        val body = o.optString("body", "通知能弹出来就说明权限给到了")
        postNotification(ctx, id, title, body)
        if (o.optInt("speak", 0) == 1) speakText(ctx, title + "。" + body, o.optString("audio", ""))
        return ok()
    }

    /* ──────────── 触发（由 XsNotifyReceiver 调入） ──────────── */

    fun onFire(ctx: Context, id: Int) {
        // A cancelled or missing record ends the fire silently: no notification, no speech.
        val rec = readRec(ctx, id) ?: return
        val title = rec.optString("title", "提醒")
        val body = rec.optString("body", "")
        note(ctx, "fire id=" + id)
        // A notification failure is only logged, so speech and re-arming still run.
        try { postNotification(ctx, id, title, body) } catch (e: Throwable) { noteErr(ctx, "notify", e) }
        if (rec.optInt("speak", 1) == 1) {
            // Title and body are joined with "。", e.g. "Meeting" + "Room 3" → "Meeting。Room 3". An
            // empty body leaves just the title.
            val text = if (body.isNotEmpty()) title + "。" + body else title
            speakText(ctx, text, rec.optString("audio", ""))
        }
        val repeat = normRepeat(rec.optString("repeat", "none"))
        if (repeat != "none") {
            val at = rec.optLong("at", 0L)
            // Advances from the stored time, not from the moment of firing, so the reminder keeps
            // its original clock time.
            val next = nextAt(at, repeat, rec.optInt("day", 0))
            if (next > 0L) {
                rec.put("at", next)
                // commit writes synchronously, so the stored "at" already matches the new alarm
                // when it is set.
                store(ctx).edit().putString(key(id), rec.toString()).commit()
                setAlarm(ctx, id, next)
                return
            }
        }
        // Reached for one-shot reminders and when nextAt yields 0, ending the reminder.
        store(ctx).edit().remove(key(id)).commit()
    }

    /** 重新布防所有已存的提醒；过期的一次性提醒删除，过期的循环提醒推进到下一次 */
    fun rearmAll(ctx: Context) {
        val sp = store(ctx)
        // Seconds, to compare directly with the stored "at".
        val now = System.currentTimeMillis() / 1000L
        for (k in sp.all.keys) {
            if (k == null || !k.startsWith("r_")) continue
            val v = sp.getString(k, "") ?: continue
            if (v.isEmpty()) continue
            val rec = try { JSONObject(v) } catch (e: Throwable) { null } ?: continue
            val id = rec.optInt("id", 0); if (id <= 0) continue
            var at = rec.optLong("at", 0L)
            val repeat = normRepeat(rec.optString("repeat", "none"))
            // Future records are re-armed unchanged. Past one-shot records are deleted, and past
            // repeating records are advanced and saved first.
            if (at <= now) {
                if (repeat == "none") { sp.edit().remove(k).commit(); continue }
                at = nextAt(at, repeat, rec.optInt("day", 0))
                if (at <= 0L) continue
                rec.put("at", at)
                sp.edit().putString(k, rec.toString()).commit()
            }
            // A failure on one record is swallowed so the remaining records are still armed.
            try { setAlarm(ctx, id, at) } catch (e: Throwable) { /* ignore */ }
        }
    }

    /* ──────────── 精确闹钟 ──────────── */

    private fun setAlarm(ctx: Context, id: Int, atSec: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = fireIntent(ctx, id)
        val ms = atSec * 1000L
        try {
            // setAlarmClock is tried first. If it throws, the less strict
            // setExactAndAllowWhileIdle, setExact and set are tried in turn, all against
            // wall-clock RTC_WAKEUP time.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(ms, pi), pi)
        } catch (e: Throwable) {
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi) }
            catch (e2: Throwable) {
                try { am.setExact(AlarmManager.RTC_WAKEUP, ms, pi) }
                catch (e3: Throwable) { am.set(AlarmManager.RTC_WAKEUP, ms, pi) }
            }
        }
    }

    private fun fireIntent(ctx: Context, id: Int): PendingIntent {
        val i = Intent()
        i.setClassName(ctx.packageName, "uts.sdk.modules.xsNotify.XsNotifyReceiver")
        i.action = XsNotifyReceiver.ACTION_FIRE
        i.putExtra("id", id)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match, and FLAG_IMMUTABLE
        // declares the mutability that newer platforms require.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The reminder id is the request code, so each reminder has its own alarm slot.
        return PendingIntent.getBroadcast(ctx, id, i, flags)
    }

    /** 点通知后打开 App，并带上提醒 id */
    private fun tapIntent(ctx: Context, id: Int): PendingIntent {
        // Falls back to an empty Intent when the package has no launch activity.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent()
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        launch.putExtra("xs_todo_id", id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Uses request code 90000 + id % 10000, e.g. 12345 → 92345, carrying the id as
        // "xs_todo_id".
        return PendingIntent.getActivity(ctx, 90000 + (id % 10000), launch, flags)
    }

    /* ──────────── 通知 ──────────── */

    fun postNotification(ctx: Context, id: Int, title: String, body: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 先把渠道建好并确认是否可用，再构造 builder
        val useChan = ensureChannel(ctx, nm)
        // Without a verified channel, the legacy channel-less builder is used.
        val b = if (useChan) Notification.Builder(ctx, CHANNEL) else Notification.Builder(ctx)
        // A builder error is logged and the notification is still built from whatever was set.
        try {
            b.setSmallIcon(smallIcon(ctx))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tapIntent(ctx, id))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
        } catch (e: Throwable) {
            // 构造出错只记录，仍然尝试 notify
            noteErr(ctx, "build", e)
        }
        try {
            // Posts under nid(id), the same number cancel uses to clear it.
            nm.notify(nid(id), b.build())
            note(ctx, "notified id=" + id + " ch=" + if (useChan) CHANNEL else "default")
        } catch (e: Throwable) {
            noteErr(ctx, "notify", e)
        }
    }

    /**
     * 建渠道。返回渠道是否真正建好（以 getNotificationChannel 自验证为准）。
     */
    private fun ensureChannel(ctx: Context, nm: NotificationManager): Boolean {
        // An existing channel is reused as is, because the system keeps a channel's settings once
        // it is created.
        try {
            // 已存在就直接复用
            if (nm.getNotificationChannel(CHANNEL) != null) return true
        } catch (e: Throwable) { /* ignore */ }
        try {
            // IMPORTANCE_HIGH lets the reminder appear as a heads-up alert.
            val ch = NotificationChannel(CHANNEL, "到点提醒", NotificationManager.IMPORTANCE_HIGH)
            try { ch.description = "待办和提醒到点时弹出来" } catch (e: Throwable) { }
            try { ch.enableVibration(true) } catch (e: Throwable) { }
            // Vibration pattern: no initial delay, 320 ms on, 220 ms off, 320 ms on.
            try { ch.vibrationPattern = longArrayOf(0L, 320L, 220L, 320L) } catch (e: Throwable) { }
            try { ch.enableLights(true) } catch (e: Throwable) { }
            try { ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC } catch (e: Throwable) { }
            nm.createNotificationChannel(ch)
        } catch (e: Throwable) {
            noteErr(ctx, "chan", e)
        }
        // 自验证：渠道真被创建成功才返回 true
        var ok = false
        // Returns true only if the channel can actually be read back, whatever the creation step
        // reported.
        try { ok = nm.getNotificationChannel(CHANNEL) != null } catch (e: Throwable) { }
        return ok
    }

    /** 通知小图标必须是 Android 明确接受的图片资源；Adaptive Icon 不能直接作为 smallIcon。 */
    private fun smallIcon(ctx: Context): Int {
        // An icon of 0 means the app declares none, so the system info icon is used.
        val packageIcon = try { ctx.applicationInfo?.icon ?: 0 } catch (e: Throwable) { return android.R.drawable.ic_dialog_info }
        if (packageIcon == 0) return android.R.drawable.ic_dialog_info
        return try {
            val drawable = try { ctx.getDrawable(packageIcon) } catch (e: Throwable) { null }
            // An adaptive launcher icon is swapped for the system info icon, since it cannot serve
            // as a small icon.
            if (drawable is AdaptiveIconDrawable) android.R.drawable.ic_dialog_info else packageIcon
        } catch (e: Throwable) {
            android.R.drawable.ic_dialog_info
        }
    }

    /* ──────────── 朗读（有本地音频先播，失败才回退 TTS） ──────────── */

    private fun speakText(ctx: Context, text: String, audio: String = "") {
        val t = text.trim()
        // When the audio plays, the text is not spoken at all. TTS runs only if there is no audio
        // path or playback fails.
        if (audio.isNotEmpty() && playAudio(ctx, audio)) return
        if (t.isEmpty()) return
        try {
            var tts: TextToSpeech? = null
            // Engine initialisation is asynchronous. The callback reads tts after construction has
            // assigned it, and the null check covers the case where the callback runs first.
            tts = TextToSpeech(ctx.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        val engine = tts
                        if (engine != null) {
                            engine.setLanguage(Locale.CHINA)
                            engine.setSpeechRate(0.95f)
                            // Each fire makes its own engine, so it is shut down once it has spoken.
                            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                                override fun onStart(utteranceId: String?) {}
                                override fun onDone(utteranceId: String?) { engine.shutdown() }
                                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { engine.shutdown() }
                            })
                            // QUEUE_FLUSH drops anything still queued on this engine before
                            // speaking.
                            engine.speak(t, TextToSpeech.QUEUE_FLUSH, null, "xs_notify")
                            note(ctx, "spoke")
                        }
                    } catch (e: Throwable) {
                        noteErr(ctx, "speakRun", e)
                    }
                } else {
                    note(ctx, "ttsInit=" + status)
                    tts?.shutdown()
                }
            }
        } catch (e: Throwable) {
            noteErr(ctx, "ttsNew", e)
        }
    }

    private fun playAudio(ctx: Context, path: String): Boolean {
        var fis: FileInputStream? = null
        var mp: MediaPlayer? = null
        try {
            val f = File(path)
            // A file that is absent or shorter than 512 bytes counts as missing, and the caller
            // then falls back to TTS.
            if (!f.exists() || f.length() < 512L) { note(ctx, "audio missing " + path); return false }
            fis = FileInputStream(f)
            mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // The player reads through the stream's descriptor, so the stream is kept open in
            // STREAMS until playback completes.
            mp.setDataSource(fis.fd)
            mp.prepare()
            // On completion the player is released and dropped, and every stream in STREAMS is
            // closed.
            mp.setOnCompletionListener { p -> try { p.release() } catch (e: Throwable) {}; PLAYING.remove(p); closeStreams() }
            mp.start()
            PLAYING.add(mp); STREAMS.add(fis)
            note(ctx, "play ok " + f.length())
            return true
        } catch (e: Throwable) {
            noteErr(ctx, "play", e)
            // On any failure the player and the stream opened here are released before returning false.
            try { mp?.release() } catch (e2: Throwable) {}
            if (fis != null) try { fis.close() } catch (e2: Throwable) {}
            return false
        }
    }

    /**
     * Closes and forgets every stream held, not just the one tied to a particular player.
     */
    private fun closeStreams() {
        for (s in STREAMS) try { s.close() } catch (e: Throwable) {}
        STREAMS.clear()
    }

    /* ──────────── 工具 ──────────── */

    private fun normRepeat(v: String): String = when (v.trim().lowercase(Locale.US)) {
        "daily" -> "daily"; "weekly" -> "weekly"; "monthly" -> "monthly"
        else -> "none"
    }

    /** 把到点时间按循环规则推进到当前之后（最多推进 400 次）；未知规则且已过期返回 0 */
    private fun nextAt(at: Long, repeat: String, day: Int): Long {
        // A non-positive time yields 0, which callers treat as "stop repeating".
        if (at <= 0L) return 0L
        val now = System.currentTimeMillis() / 1000L
        val c = Calendar.getInstance()
        c.timeInMillis = at * 1000L
        var i = 0
        // Steps until the time is after now, at most 400 times. Example: daily at yesterday 08:00
        // with now at 09:00 steps to today 08:00, which is still past, then to tomorrow 08:00.
        // Monthly uses Calendar month addition, which clamps Jan 31 to the last day of February; the
        // stored day then puts March back on the 31st.
        while (c.timeInMillis / 1000L <= now && i < 400) {
            when (repeat) {
                "daily" -> c.add(Calendar.DAY_OF_YEAR, 1)
                "weekly" -> c.add(Calendar.DAY_OF_YEAR, 7)
                "monthly" -> { c.add(Calendar.MONTH, 1); if (day > 0) c.set(Calendar.DAY_OF_MONTH, minOf(day, c.getActualMaximum(Calendar.DAY_OF_MONTH))) }
                else -> return 0L
            }
            i++
        }
        // After 400 steps this returns whatever time was reached, even if it is not yet in the
        // future.
        return c.timeInMillis / 1000L
    }

    private fun store(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readRec(ctx: Context, id: Int): JSONObject? {
        // An absent or empty entry and unparsable JSON all return null.
        val v = store(ctx).getString(key(id), "") ?: return null
        if (v.isEmpty()) return null
        return try { JSONObject(v) } catch (e: Throwable) { null }
    }

    /**
     * Shared success result for handlers that return nothing else.
     */
    private fun ok() = "{\"ok\":true}"

    /** 诊断：把"上一次通知 / 朗读 / 错误"轻量记到本地 SP（commit 同步落盘）。
     *  诊断自己的 SharedPreferences 操作永远不抛。 */
    private fun note(ctx: Context, what: String) {
        // Each call overwrites "_last", so only the most recent event is kept.
        try { store(ctx).edit().putString("_last", what).commit() } catch (e: Throwable) { }
    }
    private fun noteErr(ctx: Context, where: String, t: Throwable) {
        // Stores "where:Type message" in "_err", overwriting the previous error.
        try { store(ctx).edit().putString("_err", where + ":" + t.javaClass.simpleName + " " + (t.message ?: "")).commit() } catch (e: Throwable) { }
    }

    /** 暴露诊断快照给 JS */
    private fun lastInfo(ctx: Context): String {
        val sp = store(ctx)
        val info = JSONObject()
        // Missing diagnostic entries are reported as empty strings.
        try { info.put("last", sp.getString("_last", "")) } catch (e: Throwable) {}
        try { info.put("err", sp.getString("_err", "")) } catch (e: Throwable) {}
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // "channel" is true or false depending on whether the reminder channel exists, or
            // "err" if the lookup throws.
            info.put("channel", nm.getNotificationChannel(CHANNEL) != null)
        } catch (e: Throwable) { info.put("channel", "err") }
        return "{\"ok\":true,\"info\":" + info.toString() + "}"
    }

    /** 分享接收诊断：队列计数 + 上次信息。 */
    private fun shareInfo(ctx: Context): String {
        // Reads a separate store, "xs_share_v1", not the reminder store.
        val sp = ctx.getSharedPreferences("xs_share_v1", Context.MODE_PRIVATE)
        val info = JSONObject()
        try { info.put("last", sp.getString("_last", "")) } catch (e: Throwable) {}
        try { info.put("err", sp.getString("_err", "")) } catch (e: Throwable) {}
        try {
            // Reports only the length of the JSON array in "inbox", or "err" if it does not parse.
            val a = JSONArray(sp.getString("inbox", "[]") ?: "[]")
            info.put("inbox", a.length())   // 只报队列长度
        } catch (e: Throwable) { info.put("inbox", "err") }
        return "{\"ok\":true,\"info\":" + info.toString() + "}"
    }

    /** 失败结果，信息原样带回 JS 端。 */
    private fun err(msg: String): String =
        "{\"ok\":false,\"msg\":" + JSONObject.quote(msg) + "}"

    /** 拿 App 级 Context：反射 UTS 运行时 → 取不到就硬走 ActivityThread。 */
    private fun appContext(): Context {
        var trail = ""
        try {
            // Asks the UTS runtime first. If that fails or returns a non-Context, the reason is
            // kept in trail for the final error message.
            val cls = Class.forName("io.dcloud.uts.UTSAndroid")
            val o = cls.getMethod("getAppContext").invoke(null)
            if (o is Context) return o
            trail = "UTSAndroid 返回了 " + (o?.javaClass?.name ?: "null")
        } catch (e: Throwable) {
            trail = "UTSAndroid 失败 " + e.javaClass.simpleName + " " + (e.message ?: "")
        }
        try {
            // Second attempt through ActivityThread.currentApplication via reflection.
            val cls = Class.forName("android.app.ActivityThread")
            val o = cls.getMethod("currentApplication").invoke(null)
            if (o is Context) return o
        } catch (e: Throwable) {
            throw IllegalStateException("拿不到 Application context（" + trail + "；ActivityThread 失败 " + e.javaClass.simpleName + " " + (e.message ?: "") + "）")
        }
        // Reached when the second attempt returns something that is not a Context, so only the
        // first attempt's reason is reported.
        throw IllegalStateException("拿不到 Application context（" + trail + "）")
    }
}
