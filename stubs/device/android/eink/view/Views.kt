/*
 * Device stand-ins for the e-ink panel's view classes, which EinkBridge only looks up.
 */
package android.eink.view

class HandPen
class HWSurfaceView
