package uts.sdk.modules.xsOcr

import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import io.dcloud.uts.UTSArray

/**
 * Created lazily by recognizer() and reused for every call.
 */
var _rec: TextRecognizer? = null

fun recognizeByJs(options: RecognizeOptionsJSONObject) {
    // Absent JSON callbacks are skipped, not invoked.
    recognize(RecognizeOptions(path = options.path, success = fun(result: OcrResult){
        var success = options.success
        if (success != null) {
            success(result)
        }
    }
    ,fail = fun(message: String){
        var fail = options.fail
        if (fail != null) {
            fail(message)
        }
    }
    ))
}

val recognize: (RecognizeOptions) -> Unit = fun(options) {
    // 入参兜底
    val path = options.path ?: ""
    // Null and empty paths both fail before touching the file.
    if (path == "") {
        options.fail?.invoke("缺少图片路径");
        return
    }

    val localPath = toLocalPath(path)
    
    // 解码图片，拿到真实宽高
    val bitmap = BitmapFactory.decodeFile(localPath)
    // decodeFile yields null for missing or undecodable files, so recognition never starts.
    if (bitmap == null) {
        options.fail?.invoke("读不到这张图片：" + localPath);
        return
    }
    val w = bitmap.getWidth();
    val h = bitmap.getHeight();
    
    // InputImage 的旋转角度设为 0
    val image = InputImage.fromBitmap(bitmap, 0);
    
    // 异步识别 + 成功/失败回调
    recognizer().process(image)
      .addOnSuccessListener(fun(text: Text) {
        val lines = UTSArray<OcrLine>();
        for (block in text.getTextBlocks()) {
          for (line in block.getLines()) {
            val box = line.getBoundingBox();
            val txt = line.getText();
            // 跳过空白文本和没有边框的行
            if (txt == null || txt.trim() == "") continue;
            if (box == null) continue;
            // Score is always 1.0; no confidence is read.
            lines.push(OcrLine(
              text = txt,
              x0 = box.left.toFloat(), y0 = box.top.toFloat(),
              x1 = box.right.toFloat(), y1 = box.bottom.toFloat(),
              score = 1.0,
            ));
          }
        }
        val result = OcrResult(lines = lines, w = w.toFloat(), h = h.toFloat())
        options.success?.invoke(result);
      }).addOnFailureListener(fun(err: Exception) {
        // Uses a fixed message when the exception has none.
        options.fail?.invoke(err.message ?: "识别失败");
      });
};

fun recognizer(): TextRecognizer {
    if (_rec == null) {
        _rec = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    return _rec!!;
};

// 去掉 file:// 前缀
fun toLocalPath(p: String): String {
    if (p.startsWith("file://")) {
        return p.substring(7)
    }
    return p;
};
