/*
 * Bridges notification and share calls to JS. callByJs forwards to call, which delegates to
 * XsNotify and returns a failure JSON on any error, while both availability checks return true.
 */
package uts.sdk.modules.xsNotify

fun call(api: String, optsJson: String): String {
  // Catching Throwable also covers Errors, not just Exceptions.
  return try {
    XsNotify.call(api, optsJson)
  } catch (e: Throwable) {
    // 原生层抛出任何异常时，返回一个失败的 JSON 结果。
    "{\"ok\":false,\"msg\":\"通知模块异常（原生层没给出原因，多半是基座里的 xs-notify 版本太旧）\"}"
  }
}

/** 给 JS 调用的入口，转给 call。 */
fun callByJs(api: String, optsJson: String): String {
  return call(api, optsJson)
}

/** 是否能通知。 */
fun availableByJs(): Boolean {
  return available()
}

/** 是否能分享。 */
fun shareAvailableByJs(): Boolean {
  return shareAvailable()
}

/** 是否能通知，总是返回 true。 */
fun available(): Boolean {
  return true
}

/** 是否能分享，总是返回 true。 */
fun shareAvailable(): Boolean {
  return true
}
