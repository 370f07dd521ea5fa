package uts.sdk.modules.xsDwg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * DwgResult
 */
open class DwgResult (
  /**
   * 生成之 DXF 本地路径
   */
  @JsonNotNull
  var dxf: String,
  /**
   * 原生转换返回之版本
   */
  @JsonNotNull
  var version: String,
  /**
   * 转换耗时，毫秒
   */
  @JsonNotNull
  var ms: Number,
  /**
   * 输出 DXF 之大小（字节），查不出时为 0
   */
  @JsonNotNull
  var size: Number
) : UTSObject()
