package uts.sdk.modules.xsNotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * 闹钟落地：系统按 PendingIntent 触发本 Receiver → 调用 XsNotify.onFire()。
 * 同时监听开机完成/时区/系统时间变更，以及 App 升级（MY_PACKAGE_REPLACED）这几类事件，
 * 统一回调 XsNotify.rearmAll() 把所有未来提醒重排一遍。
 *
 * 规则：
 *  - ACTION_FIRE 不重排
 *  - 触发提醒时先 goAsync()，9 秒后再 finish PendingResult。
 *  - 控制流副作用一律 try/catch 吞 Throwable，防止 receiver 死掉。
 */
class XsNotifyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        val action = intent.action

        if (action == ACTION_FIRE) {
            val id = intent.getIntExtra("id", 0)
            if (id <= 0) return

            // goAsync() 让系统在 onReceive 返回后继续保持 receiver 存活，直到 finish()。
            val pending = goAsync()
            try { XsNotify.onFire(appCtx, id) } catch (_: Throwable) {}
            // 9 秒后 finish：广播处理超过 10s 会被系统判定超时。
            Handler(Looper.getMainLooper()).postDelayed({
                try { pending.finish() } catch (_: Throwable) {}
            }, 9000L);
            return
        }

        when (action) {
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.MY_PACKAGE_REPLACED",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED" -> {
                try { XsNotify.rearmAll(appCtx) } catch (_: Throwable) {}
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "uts.sdk.modules.xsNotify.FIRE"
    }
}
