package uts.sdk.modules

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A JS callback as the runtime hands it in: keeps what it receives. */
class Answers : UTSCallback() {
    val got = ArrayList<Any?>()
    override fun invoke(vararg args: Any?): Any? { got.addAll(args); return null }
}

fun startHost(): Activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()
