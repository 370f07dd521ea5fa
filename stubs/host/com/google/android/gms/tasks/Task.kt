/*
 * Stand-in for Google Play services' Task, as the ML Kit replacement (stubs/host/com/google/mlkit)
 * hands it back: one result or one failure, delivered to the listeners on the main thread.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> {
    private var ok: ((T) -> Unit)? = null
    private var no: ((Exception) -> Unit)? = null

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> { ok = listener; return this }
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> { no = listener; return this }

    /** Runs work on the main looper once the caller has added its listeners. */
    fun start(work: () -> T): Task<T> {
        Handler(Looper.getMainLooper()).post {
            val r = try { work() } catch (e: Exception) { no?.invoke(e); return@post }
            ok?.invoke(r)
        }
        return this
    }
}
