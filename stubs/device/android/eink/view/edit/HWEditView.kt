/*
 * Device stand-in for the e-ink panel's edit view class, which EinkBridge only looks up.
 */
package android.eink.view.edit

class HWEditView
