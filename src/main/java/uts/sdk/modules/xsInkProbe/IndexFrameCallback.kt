/*
 * Forwards each Choreographer frame time, in nanoseconds, to onIndexFrame.
 */
package uts.sdk.modules.xsInkProbe

import android.view.Choreographer

class IndexFrameCallback : Choreographer.FrameCallback {
  override fun doFrame(frameTimeNanos: Long) {
        onIndexFrame(frameTimeNanos)
    }
}
