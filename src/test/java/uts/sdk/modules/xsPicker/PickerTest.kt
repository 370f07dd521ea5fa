/*
 * Checks that a pick with empty options answers only through the fail callback, with one message,
 * and that availableByJs reports false.
 */
package uts.sdk.modules.xsPicker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import uts.sdk.modules.Answers

class PickerTest {
    @Test
    fun pickAnswersThroughFailAndIsNotAvailable() {
        val ok = Answers(); val err = Answers()
        pickByJs("{}", ok, err)
        assertEquals(listOf<Any?>(), ok.got)
        assertEquals(listOf<Any?>("安卓端还没做系统文件选择器"), err.got)
        assertFalse(availableByJs())
    }
}
