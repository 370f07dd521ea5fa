package uts.sdk.modules

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** A JS callback as the runtime hands it in: keeps what it receives. */
class Answers : UTSCallback() {
    val got = ArrayList<Any?>()
    override fun invoke(vararg args: Any?): Any? { got.addAll(args); return null }
}

/** The host page; frames come only as the test's clock advances (the ink overlay draws every frame). */
fun startHost(): Activity {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
}

/** Runs the main looper through the next few frames. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
