/*
 * Checks that callByJs answers through ok alone, with a JSON string carrying an ok flag and, on
 * error, a msg for an unknown api or unparsable params, leaving err empty. It also checks that the
 * module reports itself available.
 */
package uts.sdk.modules.xsRtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.Answers

class RtcTest {
    @Test
    fun callAnswersThroughOneCallback() {
        val ok = Answers(); val err = Answers()
        callByJs("alive", "", ok, err)
        callByJs("dial", "{}", ok, err)
        callByJs("alive", "{oops", ok, err)
        assertEquals(listOf<Any?>("{\"ok\":true}", "{\"ok\":false,\"msg\":\"未知接口：dial\"}",
            "{\"ok\":false,\"msg\":\"参数不是合法 JSON\"}"), ok.got)
        assertEquals(listOf<Any?>(), err.got)
        assertTrue(availableByJs())
    }
}
