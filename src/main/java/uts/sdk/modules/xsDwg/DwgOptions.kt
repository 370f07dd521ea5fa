package uts.sdk.modules.xsDwg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * DwgOptions
 */
open class DwgOptions (
  /**
   * DWG 路径，可带 "file://" 前缀
   */
  @JsonNotNull
  var path: String,
  /**
   * 输出 DXF 之路径，所在目录不存在时自动新建
   */
  @JsonNotNull
  var out: String,
  /**
   * 成功回调
   */
  var success: ((res: DwgResult) -> Unit)? = null,
  /**
   * 失败回调
   */
  var fail: ((msg: String) -> Unit)? = null
) : UTSObject()
