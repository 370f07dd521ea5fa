/*
 * Stand-in for the uni-app runtime's UTSAndroid and its host Activity: the page Activity that
 * getUniActivity() returns, the app context, and the onActivityResult callbacks that modules
 * register with onAppActivityResult.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

object UTSAndroid {
    private var activity: Activity? = null
    private val results = ArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = activity

    @JvmStatic
    fun getAppContext(): Context? = activity?.applicationContext

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        results.add(callback)
    }

    internal fun attach(act: Activity?) {
        activity = act
    }

    internal fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (cb in ArrayList(results)) cb(requestCode, resultCode, data)
    }
}

/** The host app's page Activity (the launcher): what JS pages run in. */
class UniHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        UTSAndroid.attach(this)
    }

    override fun onDestroy() {
        if (UTSAndroid.getUniActivity() === this) UTSAndroid.attach(null)
        super.onDestroy()
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResult(requestCode, resultCode, data)
    }
}
