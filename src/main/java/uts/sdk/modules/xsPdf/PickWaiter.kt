/*
 * Holds two required callbacks: ok takes a PdfPickResult, no takes a string.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.UTSObject

open class PickWaiter (
	open var ok : (PdfPickResult) -> Unit,
	open var no : (String) -> Unit,
) : UTSObject()
