/*
 * Stand-in for the uni-app runtime's UTS value types (io.dcloud.uts), with only the members that
 * the modules use. A UTSObject shows its fields as JSON, the way the runtime hands it to JS.
 */
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

typealias UTSError = Exception

/** Options object whose fields the runtime fills from the JSON that JS passes. */
open class UTSJSONObject : UTSObject()

/** A JS function handed to native code; the runtime supplies the implementation. */
abstract class UTSCallback {
    var fnJS: Any? = null
    abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    override fun toString(): String = toJs(this).toString()
}

open class UTSObject {
    override fun toString(): String = toJs(this).toString()
}

/** UTSObject fields as a JSONObject, UTSArray as a JSONArray, anything else as it is. */
fun toJs(v: Any?): Any? {
    if (v is UTSArray<*>) return JSONArray(v.map { toJs(it) })
    if (v !is UTSObject) return v ?: JSONObject.NULL
    val o = JSONObject()
    var c: Class<*>? = v.javaClass
    while (c != null && c != UTSObject::class.java) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic || o.has(f.name)) continue
            f.isAccessible = true
            val x = f.get(v)
            if (x != null && x !is Function<*> && x !is UTSCallback) o.put(f.name, toJs(x))
        }
        c = c.superclass
    }
    return o
}
