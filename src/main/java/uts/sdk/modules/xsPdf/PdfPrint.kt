/*
 * Sends an image file to the system print helper through reflection and reports the outcome as a
 * string instead of throwing.
 */
package uts.sdk.modules.xsPdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object PdfPrint {
	// 原生安卓系统打印：把图片交给 PrintHelper，返回 "ok" 或 "err:原因"
	fun printImage(act : Context?, path : String?, jobName : String?) : String {
		// Any thrown failure, including a missing class or method, becomes err: plus the exception
		// message.
		return try {
			if (path == null || path.length == 0) return "err:空路径"
			if (act == null) return "err:拿不到 Activity"
			// A null decode result ends the call early with its own error text.
			val bmp = BitmapFactory.decodeFile(path)
				?: return "err:图读不出来（路径不对或不是图片）"
			// 反射调 PrintHelper，无需直接导入
			val cls = Class.forName("androidx.print.PrintHelper")
			val ph = cls.getConstructor(Context::class.java).newInstance(act)
			val scaleFit = cls.getField("SCALE_MODE_FIT").getInt(null)
			val colorColor = cls.getField("COLOR_MODE_COLOR").getInt(null)
			val mSetScale = cls.getMethod("setScaleMode", java.lang.Integer.TYPE)
			val mSetColor = cls.getMethod("setColorMode", java.lang.Integer.TYPE)
			// Fit scaling and color mode are set on the helper before printBitmap is invoked.
			mSetScale.invoke(ph, scaleFit)
			mSetColor.invoke(ph, colorColor)
			// An empty or null job name falls back to a fixed title.
			val title = if (jobName == null || jobName.length == 0) "白板" else jobName
			val mPrint = cls.getMethod("printBitmap", java.lang.String::class.java, Bitmap::class.java)
			mPrint.invoke(ph, title, bmp)
			"ok"
		} catch (e : Throwable) {
			"err:" + (e.message ?: "打印调用失败")
		}
	}
}
