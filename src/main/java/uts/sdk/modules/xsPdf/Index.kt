/*
 * Reads a PDF's page count and page size and renders a page to PNG using Android's PdfRenderer,
 * and lets the user pick a PDF with the system document picker. info and render each open a
 * read-only descriptor, wrap it in a renderer, answer through success or fail, and close both in
 * finally. pick stores a PickWaiter in _wait and then starts the picker. The handler registered
 * once in registerPickResult takes that waiter, clears it, and on success copies the chosen content into
 * the app's own files through nameOf and copyIn. The ByJs functions turn JSON options into typed
 * options and forward the callbacks.
 */
package uts.sdk.modules.xsPdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

// PDF 渲染与选取模块。用 Android 自带的 PdfRenderer 读取 PDF 的页数和尺寸、
// 把指定页渲染成 PNG；pick 弹系统文件选择器，选中的文件拷到 App 私有目录，
// 返回本地真实路径。
//
// 选取靠 UTSAndroid.onAppActivityResult 收结果，只接管 REQ_PICK。
// 一次只等一个选取，用单例等待体挂住这次的 ok/no。
/* 拷贝文件时写入缓冲区的起始偏移 */
val OFF = 0
/* 页渲染成图片时的质量（0~100） */
val QUALITY = 100
/* 当前等待选取结果的等待体 */
var _wait: PickWaiter? = null

// 系统文件选择器的请求码（随便挑个不撞的）
val REQ_PICK = 24368

// 查本机有没有 PDF 引擎。Android 自带 PdfRenderer，不用装任何东西，
// 所以永远是 true。
fun available(): Boolean {
	return true
}

fun toLocalPath(p : String) : String {
	// file:// 去掉协议头给真实路径，其他原样
	if (p.startsWith("file://")) {
		return p.substring(7)
	}
	return p
}

/* 拿 PDF 的页数和第一页尺寸 */
val info = fun (it : PdfInfoOptions) {
	val path = it.path
	// Every early return calls fail at most once and never calls success.
	if (path == null || path == "") {
		it.fail?.invoke("缺少 PDF 路径")
		return
	}
	val local = toLocalPath(path)
	val f = File(local)
	if (!f.exists()) {
		it.fail?.invoke("找不到这个文件：" + local)
		return
	}
	var pfd : ParcelFileDescriptor? = null
	var renderer : PdfRenderer? = null
	try {
		pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
		renderer = PdfRenderer(pfd!!)
		val count = renderer.getPageCount()
		var w : Number = 0.0
		var h : Number = 0.0
		// A zero-page document reports width and height 0.0 instead of opening page 0.
		if (count > 0) {
			// 取第一页的尺寸
			val first = renderer.openPage(0)
			w = first.getWidth().toFloat()
			h = first.getHeight().toFloat()
			// PdfRenderer allows only one open page at a time, so the page is closed before the
			// renderer is.
			first.close()
		}
		val res : PdfInfoResult = PdfInfoResult(count, w, h)
		it.success?.invoke(res)
	} catch (e : UTSError) {
		it.fail?.invoke(e.message ?: "这个 PDF 打不开")
	} finally {
		// The renderer is closed before the descriptor it reads from; errors while closing are
		// swallowed so they cannot follow a callback that was already sent.
		try {
			renderer?.close()
			pfd?.close()
		} catch (e : UTSError) {
		}
	}
}

/* 渲染指定页成 PNG 写到 out */
val render = fun (it : PdfRenderOptions) {
	val path = it.path
	if (path == null || path == "") {
		it.fail?.invoke("缺少 PDF 路径")
		return
	}
	val local = toLocalPath(path)
	val f = File(local)
	if (!f.exists()) {
		it.fail?.invoke("找不到这个文件：" + local)
		return
	}
	val outPath = toLocalPath(it.out)
	// An empty out stays empty after toLocalPath, so this check catches a missing output path.
	if (outPath == "") {
		it.fail?.invoke("缺少输出路径")
		return
	}
	var pfd : ParcelFileDescriptor? = null
	var renderer : PdfRenderer? = null
	try {
		pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
		renderer = PdfRenderer(pfd!!)
		val count = renderer.getPageCount()
		// 页号越界就拦住，否则 renderer 会崩
		var idx = (if (it.page < 0) 0 else it.page).toInt()
		// A negative page is clamped to 0 and the message is 1-based, so page 5 of a 3-page file
		// reports that page 6 is unavailable; this return still runs finally.
		if (idx >= count) {
			it.fail?.invoke("只有 " + count + " 页，取不到第 " + (idx + 1) + " 页")
			return
		}
		val page = renderer.openPage(idx)
		val pageW = page.getWidth().toFloat()
		val pageH = page.getHeight().toFloat()
		// 按期望宽度定缩放；没给就用原始点阵尺寸
		val scale = (if (it.width > 0) it.width.toFloat() else pageW) / pageW
		val outW = Math.round(pageW * scale).toInt()
		val outH = Math.round(pageH * scale).toInt()
		val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
		// A new ARGB_8888 bitmap starts out transparent, so without this fill, areas the page
		// leaves blank would stay transparent in the PNG.
		bmp.eraseColor(Color.WHITE)  // 先铺白底
		try {
			page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
		} finally {
			page.close()
		}
		// 确保目录在
		val outFile = File(outPath)
		val parent = outFile.getParentFile()
		if (parent != null && !parent.exists()) {
			parent.mkdirs()
		}
		val fos = java.io.FileOutputStream(outFile)
		try {
			// PNG is lossless, so compress ignores the quality value here.
			bmp.compress(Bitmap.CompressFormat.PNG, QUALITY, fos)
			fos.flush()
		} finally {
			fos.close()
		}
		bmp.recycle()
		// The size returned is the bitmap's size in pixels, not the page's size in points.
		val res : PdfPageResult = PdfPageResult(outPath, outW.toFloat(), outH.toFloat())
		it.success?.invoke(res)
	} catch (e : UTSError) {
		it.fail?.invoke(e.message ?: "渲染这一页失败")
	} finally {
		try {
			renderer?.close()
			pfd?.close()
		} catch (e : UTSError) {
		}
	}
}

/* 弹系统文件选择器选一份 PDF。注册在 onAppActivityResult 上等回调。 */
val pick = fun (it : PdfPickOptions) {
	// Missing callbacks become no-ops so the waiter and the catch can call them without null
	// checks.
	val ok = it.success ?: {_ -> }
	val no = it.fail ?: {_ -> }
	try {
		// ! 没 uniActivity 没法 startActivityForResult，报错回去
		val act = UTSAndroid.getUniActivity()
		if (act == null) {
			no("拿不到当前页面")
			return
		}
		// OPEN_DOCUMENT：系统文件选择器，拿到的是内容 URI，要拷到
		// App 自己的目录里才有真实路径。
		val intent : Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.setType("application/pdf")
		// 挂上这次点击的等待体，等回调来取
		_wait = PickWaiter(ok, no)
		act.startActivityForResult(intent, REQ_PICK)
	} catch (e : UTSError) {
		// 打开失败就清掉等待体，免得之后的回调误用
		_wait = null
		no(e.message ?: "打不开系统的文件选择器")
	}
}

// 一次性注册选取结果回调：按 (requestCode, resultCode, intent) 分发，
// 只接管 REQ_PICK，其他原样放过。
val registerPickResult : Unit = run {
	// Registered once when the module loads; registerPickResult itself only holds Unit.
	UTSAndroid.onAppActivityResult { requestCode, resultCode, intent ->
		if (requestCode != REQ_PICK) {
			// ! 不是本模块的请求码直接放行
			return@onAppActivityResult
		}
		val wait = _wait
		if (wait == null) {
			// 没人等这个结果，可能是重复回调或者别人的
			return@onAppActivityResult
		}
		_wait = null  // 吃掉这次等待，免得二次触发
		// Any result other than RESULT_OK, including backing out of the picker, reports a cancel.
		if (resultCode != Activity.RESULT_OK) {
			wait.no("取消")
			return@onAppActivityResult
		}
		if (intent == null) {
			wait.no("没拿到文件")
			return@onAppActivityResult
		}
		val uri = intent.getData()
		if (uri == null) {
			wait.no("没拿到文件")
			return@onAppActivityResult
		}
		try {
			// A failure in either the name lookup or the copy goes to the waiter's fail callback.
			val name = nameOf(uri)
			// 拷到 App 私有目录，path 指向那份真实文件
			val local = copyIn(uri, name)
			val res : PdfPickResult = PdfPickResult(local, name)
			wait.ok(res)
		} catch (e : UTSError) {
			wait.no(e.message ?: "拷贝失败")
		}
	}
	return@run
}

// 选中的 PDF 拷到 App 私有目录的 pdf/ 下，返回真实路径
@Throws(UTSError::class)
fun copyIn(uri : Uri, name : String) : String {
	val act = UTSAndroid.getUniActivity()
	if (act == null) {
		throw UTSError("拿不到当前页面")
	}
	val resolver = act.getContentResolver()
	// Copies go to a pdf folder under filesDir, which is created on first use.
	val cache = File(act.getFilesDir(), "pdf")
	if (!cache.exists()) {
		cache.mkdirs()
	}
	// 加时间戳防同名覆盖
	val outFile = File(cache, "p" + Date.now().toString(10) + "_" + name)
	val inStream = resolver.openInputStream(uri)
	if (inStream == null) {
		throw UTSError("读不到这个文件")
	}
	var fos : FileOutputStream? = null
	try {
		fos = java.io.FileOutputStream(outFile)
		val buf = ByteArray(8192)
		var n = inStream.read(buf)
		// read returns -1 at end of stream, and each pass writes exactly the n bytes just read,
		// starting at OFF.
		while (n > 0) {
			fos.write(buf, OFF, n)
			n = inStream.read(buf)
		}
		fos.flush()
	} finally {
		// Both streams close whether the copy finished or failed part way.
		fos?.close()
		inStream.close()
	}
	return outFile.getAbsolutePath()
}

// 从 content URI 里抽文件名
fun nameOf(uri : Uri) : String {
	try {
		val act = UTSAndroid.getUniActivity()
		if (act == null) {
			return "文档.pdf"
		}
		// A null projection asks for all columns; only the first row's _display_name is used, and
		// an empty or missing name falls back to the default.
		val cursor = act.getContentResolver().query(uri, null, null, null, null)
		if (cursor != null) {
			var name = ""
			if (cursor.moveToFirst()) {
				val col = cursor.getColumnIndex("_display_name")
				if (col >= 0) {
					name = cursor.getString(col) ?: ""
				}
			}
			cursor.close()
			if (name != "") {
				return name
			}
		}
	} catch (e : UTSError) {
		// 拿不到文件名不算失败
	}
	return "文档.pdf"
}

// 交给 PdfPrint 打印图片；出错时返回以 "err:" 开头的信息
fun printImage(path : String, jobName : String) : String {
	try {
		val act = UTSAndroid.getUniActivity()
		// Any Throwable becomes a string that starts with "err:", so JS callers check the prefix
		// instead of catching.
		return PdfPrint.printImage(act, path, jobName)
	} catch (e : Throwable) {
		return "err:" + (e.message ?: "打印调用失败")
	}
}

// 以下为供 JS 端调用的包装
fun availableByJs() : Boolean {
	return available()
}

fun infoByJs(options : PdfInfoOptionsJSONObject) {
	// The JSON callbacks are wrapped in typed lambdas that only forward the result or the message.
	info(PdfInfoOptions(options.path, fun (result : PdfInfoResult) {
		options.success?.invoke(result)
	}, fun (s : String) {
		options.fail?.invoke(s)
	}))
}

fun renderByJs(options : PdfRenderOptionsJSONObject) {
	render(PdfRenderOptions(options.path, options.page, options.width, options.out, fun (result : PdfPageResult) {
		options.success?.invoke(result)
	}, fun (s : String) {
		options.fail?.invoke(s)
	}))
}

fun pickByJs(options : PdfPickOptionsJSONObject) {
	pick(PdfPickOptions(fun (result : PdfPickResult) {
		options.success?.invoke(result)
	}, fun (s : String) {
		options.fail?.invoke(s)
	}))
}

fun printImageByJs(path : String, jobName : String) : String {
	return printImage(path, jobName)
}
