/*
 * Receives share intents, queues them through XsShare.stash, and then on its first resume starts
 * the app's launcher activity. It finishes itself 120 ms later. Stash and launch failures are
 * recorded through XsShare instead of being thrown.
 */
package uts.sdk.modules.xsNotify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

public class XsShareActivity : Activity() {

    /**
     * Makes sure the launcher is started once per instance, even if onResume runs again before
     * finish takes effect.
     */
    private var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stashNow(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the latest share.
        setIntent(intent)
        stashNow(intent)
    }

    private fun stashNow(it: Intent?) {
        // Any throwable from stash is recorded under stash rather than reaching the activity
        // lifecycle.
        try { XsShare.stash(this, it) } catch (t: Throwable) { XsShare.noteErr(this, "stash", t) }
    }

    override fun onResume() {
        super.onResume()
        if (launched) return
        launched = true
        try {
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            if (launch == null) {
                XsShare.note(this, "launch: intent null")
            } else {
                // NEW_TASK lets the launcher activity start in its own task rather than in this
                // activity's.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                startActivity(launch)
                XsShare.note(this, "launch ok")
            }
        } catch (t: Throwable) {
            XsShare.noteErr(this, "launch", t)
        }
        // Finish shortly after launching, without a transition animation.
        Handler(mainLooper).postDelayed({
            try {
                finish()
                overridePendingTransition(0, 0)
            } catch (_: Throwable) {}
        }, 120L)
    }
}
