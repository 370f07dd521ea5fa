/*
 * Stand-in for the uni-app runtime's JS-style globals and Number helpers (io.dcloud.uts), with
 * only the members that the modules call.
 */
package io.dcloud.uts

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)
}

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS Number.prototype.toString(radix); any other value prints as it is. */
fun Any?.toString(radix: Number): String {
    if (this is Number && (isWhole() || toDouble() == kotlin.math.floor(toDouble()))) {
        return java.lang.Long.toString(toLong(), radix.toInt())
    }
    return toString()
}
