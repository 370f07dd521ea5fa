/*
 * These tests drive the xsNotify module through callByJs(api, json), which answers with JSON
 * holding ok and, on failure, msg. Reminders carry an id and an at time in seconds, while the
 * alarm manager's trigger times are in milliseconds, so the assertions multiply by 1000. The tests
 * fire alarms by hand, read back notifications, speech and audio, and check how repeats move on,
 * including when the boot broadcast re-arms reminders. They also check the error messages and the
 * share inbox that XsShareActivity fills and takeShare empties.
 */
package uts.sdk.modules.xsNotify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import io.dcloud.uts.UniHostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import uts.sdk.modules.idle
import uts.sdk.modules.startHost
import java.io.File
import java.util.Calendar

/** Another app's files, with the display names it gives them. */
class SharedFiles : ContentProvider() {
    /**
     * This provider stands in for the app a share comes from. query returns the URI's last segment
     * as the display name, and openFile serves cacheDir/src.bin for every URI.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "src.bin"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    /**
     * These getters look up the application and its services again on every access.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val nm get() = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * This is seconds since the epoch, fixed when the test instance is made. Every at in the
     * schedules is an offset from it.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun clean() {
        startHost()
        // Each test starts from a host page and no reminders, so records and alarms from an
        // earlier call do not leak into the lists checked below.
        call("cancelAll", "")
    }

    private fun call(api: String, opts: String) = JSONObject(callByJs(api, opts))
    private fun items() = call("list", "").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * single() fails unless exactly one record has this id.
     */
    private fun at(id: Int) = items().single { it.getInt("id") == id }.getLong("at")
    private fun alarms() = shadowOf(am).scheduledAlarms.map { it.triggerAtTime }.sorted()

    private fun fire(id: Int) {
        // The alarm is chosen by the id extra in its PendingIntent. The default of 0 means an
        // alarm without that extra never matches a nonzero id. Cancelling before send mimics a
        // one-shot alarm leaving the schedule as it fires, and idle() lets the receiver run.
        val alarm = shadowOf(am).scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }.operation!!
        am.cancel(alarm)
        alarm.send()
        idle()
    }

    /** The speech engine comes up, as it does on a device, and says what it was given. */
    private fun spoken(): String? {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine is brought up by hand so that speech queued before initialisation is spoken,
        // and the last text is then returned.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts.lastSpokenText
    }

    /**
     * Notification ids are 40000 plus the reminder id mod 10000. For example, 12345 maps to 42345,
     * 9999 maps to 49999, and 21 maps to 40021.
     */
    private fun shown(id: Int): Notification? = shadowOf(nm).getNotification(40000 + id % 10000)

    @Test
    fun schedulesListsAndSetsExactAlarms() {
        assertTrue(call("schedule", """{"id":7,"at":${now + 3600},"title":"喝水"}""").getBoolean("ok"))
        // " Daily " must be stored as daily. Below, an unknown repeat, yearly, must be stored as
        // none.
        assertTrue(call("schedule", """{"id":8,"at":${now + 7200},"repeat":" Daily "}""").getBoolean("ok"))
        assertEquals(listOf(7 to "none", 8 to "daily"), items().sortedBy { it.getInt("id") }.map { it.getInt("id") to it.getString("repeat") })
        assertEquals(listOf((now + 3600) * 1000, (now + 7200) * 1000), alarms())
        call("schedule", """{"id":9,"at":${now + 60},"repeat":"yearly"}""")
        assertEquals("none", items().single { it.getInt("id") == 9 }.getString("repeat"))
    }

    @Test
    fun aPlainReminderFiresOnceWithNotificationAndSpeech() {
        call("schedule", """{"id":12345,"at":${now + 5},"title":"开会","body":"三楼"}""")
        fire(12345)
        val n = shown(12345)!!
        assertEquals("开会", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("三楼", n.extras.getString(Notification.EXTRA_TEXT))
        // The title and body are spoken as one string joined by 。. After firing, a one-shot record
        // must be gone.
        assertEquals("开会。三楼", spoken())
        assertEquals(listOf<JSONObject>(), items())
        assertTrue(call("last", "").getJSONObject("info").getBoolean("channel"))
    }

    @Test
    fun aRepeatingReminderMovesOnWhenItFires() {
        call("schedule", """{"id":3,"at":${now - 60},"repeat":"daily","speak":0}""")
        fire(3)
        // A daily reminder set 60 s in the past moves on by one day from its own time, not from
        // now, and its alarm is set for that moment in ms.
        assertEquals(now - 60 + 86400, at(3))
        assertEquals(listOf((now - 60 + 86400) * 1000), alarms())
        // a monthly one on the 31st keeps to the month's end after a short month
        val jan31 = Calendar.getInstance().apply { set(2020, Calendar.JANUARY, 31, 9, 0, 0); set(Calendar.MILLISECOND, 0) }
        call("schedule", """{"id":4,"at":${jan31.timeInMillis / 1000},"repeat":"monthly","speak":0}""")
        fire(4)
        // The expected time is the original 31st plus n months, and Calendar clamps short months
        // to their last day. The first such time after now must be the new at.
        val months = generateSequence(1) { it + 1 }.map { (jan31.clone() as Calendar).apply { add(Calendar.MONTH, it) }.timeInMillis / 1000 }
        assertEquals(months.first { it > now }, at(4))
    }

    @Test
    fun aLongEnoughAudioFilePlaysInsteadOfSpeech() {
        // With this provider, every file reports a duration of 1000 ms to the media player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val small = File(ctx.filesDir, "small.mp3").apply { writeBytes(ByteArray(511)) }
        val big = File(ctx.filesDir, "big.mp3").apply { writeBytes(ByteArray(512)) }
        call("now", """{"id":1,"title":"a","body":"b","speak":1,"audio":"${big.path}"}""")
        idle()
        // A 512-byte file is played and reported with its size, and no speech engine is made. The
        // 511-byte file below falls back to speech instead.
        assertEquals("play ok 512", call("last", "").getJSONObject("info").getString("last"))
        assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance())
        call("now", """{"id":2,"title":"c","body":"d","speak":1,"audio":"${small.path}"}""")
        idle()
        assertEquals("c。d", spoken())
    }

    @Test
    fun cancelAndCancelAllRemoveRecordsAlarmsAndNotifications() {
        call("schedule", """{"id":21,"at":${now + 100}}""")
        call("schedule", """{"id":22,"at":${now + 200}}""")
        // Cancelling id 21 must remove its record, its alarm and the notification that this now
        // call showed, and leave id 22 in place.
        call("now", """{"id":21}""")
        assertTrue(shown(21) != null)
        call("cancel", """{"id":21}""")
        assertEquals(listOf(22), items().map { it.getInt("id") })
        assertEquals(listOf((now + 200) * 1000), alarms())
        assertEquals(null, shown(21))
        call("cancelAll", "")
        assertEquals(listOf<JSONObject>(), items())
        assertEquals(listOf<Long>(), alarms())
    }

    @Test
    fun showsNowAndReportsItself() {
        // now with no options uses id 9999 and a default title, and last then reports that id and
        // channel xs_remind.
        assertTrue(call("now", "").getBoolean("ok"))
        assertEquals("测试提醒", shown(9999)!!.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(call("alive", "").getBoolean("ok"))
        val info = call("last", "").getJSONObject("info")
        assertEquals("notified id=9999 ch=xs_remind", info.getString("last"))
        assertTrue(info.getBoolean("channel"))
        assertTrue(availableByJs() && shareAvailableByJs())
    }

    @Test
    fun bootRearmsFutureDropsPastOneShotsAndMovesRepeatsOn() {
        val day = 86400L
        call("schedule", """{"id":1,"at":${now + 3600}}""")
        call("schedule", """{"id":2,"at":${now - 3600}}""")
        call("schedule", """{"id":3,"at":${now - 8 * day},"repeat":"weekly"}""")
        call("schedule", """{"id":4,"at":${now - 10 * day},"repeat":"monthly"}""")
        call("schedule", """{"id":5,"at":${now - 2 * day - 60},"repeat":"daily"}""")
        // All alarms are removed first, so every alarm after the boot broadcast must have been set
        // again by the boot handling.
        for (a in shadowOf(am).scheduledAlarms) am.cancel(a.operation!!)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        idle()
        val month = Calendar.getInstance().apply { timeInMillis = (now - 10 * day) * 1000; add(Calendar.MONTH, 1) }.timeInMillis / 1000
        // Id 1 is in the future and kept, and the past one-shot, id 2, is dropped. Weekly id 3, at
        // −8 days, steps to +6. Monthly id 4 steps one month past −10 days. Daily id 5, at −2 days
        // −60 s, steps to +1 day −60 s.
        val expected = mapOf(1 to now + 3600, 3 to now + 6 * day, 4 to month, 5 to now + day - 60)
        assertEquals(expected, items().associate { it.getInt("id") to it.getLong("at") })
        assertEquals(expected.values.map { it * 1000 }.sorted(), alarms())
    }

    @Test
    fun answersMistakes() {
        assertEquals("缺少 id", call("schedule", """{"at":${now + 5}}""").getString("msg"))
        assertEquals("缺少到点时间 at", call("schedule", """{"id":4}""").getString("msg"))
        assertEquals("缺少 id", call("cancel", "").getString("msg"))
        // Options that fail to parse, and an unknown api name, are refused with these messages
        // before anything is scheduled.
        assertEquals("参数不是合法 JSON", call("schedule", "{id:").getString("msg"))
        assertEquals("未知接口：snooze", call("snooze", "").getString("msg"))
    }

    private fun share(i: Intent) {
        // The intent is restricted to this package. idle() lets whatever XsShareActivity posted
        // run before the inbox is read.
        Robolectric.buildActivity(XsShareActivity::class.java, i.setPackage(ctx.packageName)).setup()
        idle()
    }

    @Test
    fun sharedTextAndFilesArriveOnce() {
        val src = File(ctx.cacheDir, "note.txt").apply { writeText("你好") }
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "看这个").putExtra(Intent.EXTRA_SUBJECT, "主题"))
        // The first share must go on to start the host Activity.
        assertEquals(UniHostActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src)))
        assertEquals(2, call("shareInfo", "").getJSONObject("info").getInt("inbox"))
        val items = call("takeShare", "").getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals("看这个", items.getJSONObject(0).getString("text"))
        assertEquals("主题", items.getJSONObject(0).getString("subject"))
        val f = items.getJSONObject(1)
        // A file share is stored as a file entry with its name and the intent's type, and its path
        // is a copy distinct from the source.
        assertEquals(listOf("file", "note.txt", "text/plain"), listOf(f.getString("kind"), f.getString("name"), f.getString("type")))
        assertEquals("你好", File(f.getString("path")).readText())
        assertTrue(f.getString("path") != src.path)
        // takeShare empties the inbox, so a second call returns no items and shareInfo counts 0.
        assertEquals(0, call("takeShare", "").getInt("n"))
        assertEquals(0, call("shareInfo", "").getJSONObject("info").getInt("inbox"))
    }

    @Test
    fun sharedHtmlIsStrippedAndLongNamesTrimmed() {
        File(ctx.cacheDir, "src.bin").writeBytes(byteArrayOf(1, 2, 3))
        Robolectric.setupContentProvider(SharedFiles::class.java, "other.app")
        val long = "a".repeat(90)
        share(Intent(Intent.ACTION_SEND).setType("text/html")
            .putExtra(Intent.EXTRA_HTML_TEXT, "<p>A &amp; <b>B</b></p><script>x()</script>\n<i>C</i>"))
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            arrayListOf(Uri.parse("content://other.app/$long.pdf"), Uri.parse("content://other.app/$long"))))
        val items = call("takeShare", "").getJSONArray("items")
        // Tags are removed, the script's content is dropped, &amp; is decoded, and the newline
        // becomes one space.
        assertEquals("A & B C", items.getJSONObject(0).getString("text"))
        // A 90-character stem with an extension is cut to 40 characters plus .pdf. A name without
        // an extension is cut to 60 characters.
        assertEquals("a".repeat(40) + ".pdf", items.getJSONObject(1).getString("name"))
        assertEquals("a".repeat(60), items.getJSONObject(2).getString("name"))
    }
}
