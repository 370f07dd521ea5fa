/*
 * The call (xsRtc) entry that Index.kt forwards to. Like XsNotify, every request enters through
 * call, which always returns a JSON string.
 */
package uts.sdk.modules.xsRtc

import org.json.JSONObject

object XsRtc {

    fun call(api: String, optsJson: String): String {
        // Blank options stand for an empty object; anything else must be JSON.
        if (optsJson.isNotBlank()) try {
            JSONObject(optsJson)
        } catch (e: Throwable) {
            return err("参数不是合法 JSON")
        }
        return when (api) {
            "alive" -> ok()
            else    -> err("未知接口：" + api)
        }
    }

    private fun ok() = "{\"ok\":true}"

    private fun err(msg: String): String =
        "{\"ok\":false,\"msg\":" + JSONObject.quote(msg) + "}"
}
