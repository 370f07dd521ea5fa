/*
 * The host example: plays the uni-app runtime's part for the plug-in modules. Under Robolectric it
 * starts the stand-in host Activity, then runs the steps of its command line, separated by "+",
 * in one app run:
 *   <module> <entry> [args…]   a function of the module's Index.kt, or Object.member
 *   system pick <file>          the document picker answers later picks with that file, as a
 *                               content:// document under its own name
 *   system touch x0 y0 x1 y1    a finger stroke on the screen
 *   system alarms               the alarm manager fires every alarm that is set
 *   system broadcast <action>   the system sends that broadcast to the app
 *   system share <text|file>…   another app shares text and files with the app (SEND)
 * A JSON argument fills an …OptionsJSONObject; Context, Activity, View and Any? parameters get the
 * host Activity; every callback prints what it receives. After each step the host prints what the
 * device showed, said or played; after the last, the app's own files are copied to target/host-data.
 */
package uts.host

import android.app.Activity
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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniHostActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("host.args", JSONArray(args.toList()).toString())
    val r = JUnitCore.runClasses(Host::class.java)
    for (f in r.failures) println(f.trace)
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

/** The device's speech engine: it comes up a moment after it is made, and says what it is given. */
@Implements(TextToSpeech::class)
class Speech : ShadowTextToSpeech() {
    companion object { val said = ArrayList<String>() }

    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        said.add(text.toString())
        return super.speak(text, queueMode, params, utteranceId)
    }
}

/** The system's document provider: the picked file under its own name. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = "application/pdf"
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speech::class])
class Host {
    private lateinit var act: Activity
    private var answered = 0
    private var pickFile: File? = null
    private val shown = HashSet<Notification>()
    private val played = ArrayList<String>()

    @Test
    fun run() {
        // frames come as the looper's clock advances (the ink overlay asks for every frame)
        ShadowChoreographer.setPaused(true)
        // the media player plays any file; a file handed over as a descriptor is known by its path
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        DataSource.setFileDescriptorTransform { fd, _ ->
            val path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField<Int>(fd, "fd")))
            path.toString().also { played.add(it) }
        }
        Robolectric.setupContentProvider(Documents::class.java, "uts.host.documents")
        act = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        val args = JSONArray(System.getProperty("host.args") ?: "[]")
        var step = ArrayList<String>()
        for (i in 0..args.length()) {
            if (i < args.length() && args.getString(i) != "+") { step.add(args.getString(i)); continue }
            if (step.size >= 2) {
                println("> " + step.joinToString(" "))
                if (step[0] == "system") system(step[1], step.drop(2)) else call(step[0], step[1], step.drop(2))
            }
            step = ArrayList()
        }
        // the app's own storage goes with Robolectric's temporary folder: keep a copy
        val keep = File("target/host-data")
        keep.deleteRecursively()
        File(act.applicationInfo.dataDir).copyRecursively(File(keep, "data"))
        act.getExternalFilesDir(null)?.copyRecursively(File(keep, "external"))
        println("app files: " + keep.absolutePath)
    }

    private fun call(module: String, entry: String, args: List<String>) {
        val pkg = "uts.sdk.modules.$module"
        val dot = entry.indexOf('.')
        val cls = Class.forName(if (dot > 0) pkg + "." + entry.substring(0, dot) else "$pkg.IndexKt")
        val name = entry.substring(dot + 1)
        val m = cls.methods.firstOrNull { it.name == name && it.parameterTypes.count { t -> !auto(t) } == args.size }
            ?: throw IllegalArgumentException("no $entry taking ${args.size} arguments")
        val target = if (dot > 0) cls.getField("INSTANCE").get(null) else null
        var given = 0
        val before = answered
        // callbacks, and options objects that carry them, are answered later
        val waits = m.parameterTypes.any { callback(it) || UTSJSONObject::class.java.isAssignableFrom(it) }
        val values = m.parameters.map { p -> if (auto(p.type)) autoValue(p.type, p.name) else value(p.type, args[given++]) }
        val r = m.invoke(target, *values.toTypedArray())
        if (m.returnType != Void.TYPE) println("= " + r)
        settle(before, waits)
    }

    /** Parameters the runtime fills itself: the page and callbacks. */
    private fun auto(t: Class<*>) = t == Context::class.java || t == Activity::class.java || t == Any::class.java ||
        t == View::class.java || callback(t)

    private fun callback(t: Class<*>) = t == UTSCallback::class.java || Function::class.java.isAssignableFrom(t)

    private fun autoValue(t: Class<*>, label: String): Any? = when {
        t == View::class.java -> act.window.decorView
        callback(t) -> printer(t, label)
        else -> act
    }

    private fun printer(t: Class<*>, label: String): Any {
        if (t == UTSCallback::class.java) return object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { answer(label, args); return null }
        }
        return Proxy.newProxyInstance(t.classLoader, arrayOf(t)) { _, m, a ->
            when (m.name) {
                "invoke" -> { answer(label, a ?: arrayOf()); Unit }
                "toString" -> label
                else -> null
            }
        }
    }

    private fun answer(label: String, args: Array<out Any?>) {
        answered++
        println("$label: " + args.joinToString(", "))
    }

    private fun value(t: Class<*>, s: String): Any? = when {
        t == String::class.java -> s
        t == Boolean::class.javaPrimitiveType || t == java.lang.Boolean::class.java -> s.toBoolean()
        t == Int::class.javaPrimitiveType -> s.toInt()
        t == Long::class.javaPrimitiveType -> s.toLong()
        t == Float::class.javaPrimitiveType -> s.toFloat()
        t == Double::class.javaPrimitiveType -> s.toDouble()
        t == Number::class.java -> s.toLongOrNull() ?: s.toDouble()
        UTSJSONObject::class.java.isAssignableFrom(t) -> fill(t.getDeclaredConstructor().newInstance(), JSONObject(s))
        else -> throw IllegalArgumentException("can't pass " + t.simpleName)
    }

    /** Fills an options object as the runtime does from JS: its fields, then a printer per callback. */
    private fun fill(o: Any, json: JSONObject): Any {
        val setters = o.javaClass.methods.filter { it.name.startsWith("set") && it.parameterTypes.size == 1 }
        for (k in json.keys()) {
            val s = setter(setters, k) ?: continue
            s.invoke(o, value(s.parameterTypes[0], json.get(k).toString()))
        }
        for (s in setters) if (s.parameterTypes[0] == UTSCallback::class.java) {
            s.invoke(o, printer(UTSCallback::class.java, s.name.substring(3).replaceFirstChar { it.lowercase() }))
        }
        return o
    }

    private fun setter(setters: List<Method>, key: String) =
        setters.firstOrNull { it.name == "set" + key.replaceFirstChar { c -> c.uppercase() } }

    /**
     * Lets the main looper run (answering pickers) until a callback has answered, 60 s at most, then
     * prints what the device showed, said or played.
     */
    private fun settle(before: Int, wait: Boolean) {
        val end = System.currentTimeMillis() + 60000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val next = shadowOf(act).nextStartedActivityForResult
            if (next != null) {
                val f = pickFile
                val data = if (f != null) Intent().setData(Uri.Builder().scheme("content").authority("uts.host.documents").path(f.absolutePath).build()) else null
                shadowOf(act).receiveResult(next.intent, if (f != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
        } while (wait && answered == before && System.currentTimeMillis() < end)
        val nm = act.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) if (shown.add(n)) {
            println("notification: " + listOf(n.extras.getCharSequence(Notification.EXTRA_TITLE),
                n.extras.getCharSequence(Notification.EXTRA_TEXT)).filter { !it.isNullOrEmpty() }.joinToString(" "))
        }
        for (t in Speech.said) println("spoken: " + t)
        for (f in played) println("audio: " + f)
        Speech.said.clear(); played.clear()
    }

    private fun system(what: String, args: List<String>) {
        when (what) {
            "pick" -> pickFile = File(args[0])
            "touch" -> {
                val p = args.map { it.toFloat() }
                val t = SystemClock.uptimeMillis()
                val v = act.window.decorView
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
                for (i in 1..8) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 8, MotionEvent.ACTION_MOVE,
                    p[0] + (p[2] - p[0]) * i / 8, p[1] + (p[3] - p[1]) * i / 8, 0))
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p[2], p[3], 0))
            }
            "alarms" -> {
                val am = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                for (a in shadowOf(am).scheduledAlarms.toList()) {
                    println("alarm at " + a.triggerAtTime)
                    am.cancel(a.operation!!)
                    a.operation?.send()
                }
            }
            "broadcast" -> act.sendBroadcast(Intent(args[0]).setPackage(act.packageName))
            "share" -> {
                val files = args.filter { File(it).isFile }.map { Uri.fromFile(File(it)) }
                val i = Intent(if (files.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).setPackage(act.packageName)
                i.type = if (files.isEmpty()) "text/plain" else "*/*"
                args.firstOrNull { !File(it).isFile }?.let { i.putExtra(Intent.EXTRA_TEXT, it) }
                if (files.size == 1) i.putExtra(Intent.EXTRA_STREAM, files[0])
                if (files.size > 1) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
                Robolectric.buildActivity(Class.forName(act.packageManager.resolveActivity(i, 0)!!.activityInfo.name) as Class<Activity>, i).setup()
                val next = shadowOf(act.application).nextStartedActivity
                println("started " + next?.component?.className)
            }
        }
        settle(answered, false)
    }
}
