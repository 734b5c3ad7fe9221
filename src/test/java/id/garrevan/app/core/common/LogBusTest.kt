/*
 * Feeds 2005 lines through a LogBus with a throwing sink and a recording sink. It then checks the
 * history size, trimming, sink isolation, restore and clear.
 */
package id.garrevan.app.core.common

import org.junit.Assert.assertEquals
import org.junit.Test

class LogBusTest {

    @Test
    fun historyKeepsNewestLinesAndSinksSurviveAThrowingOne() {
        val bus = LogBus()
        val seen = mutableListOf<String>()
        bus.addSink { throw IllegalStateException("broken sink") }
        bus.addSink { seen += it.text }
        repeat(2005) { bus.info(LogTag.APP, "line $it  ") }

        assertEquals(2000, bus.lines.value.size)
        assertEquals("line 5", bus.lines.value.first().text)
        assertEquals(2005, seen.size)

        // Restored lines must not reach the sinks, and clearing p1 must leave the newest APP line
        // last.
        bus.restore(LogTag.PROJECT, "p1", listOf(Triple(1L, LogLevel.WARN, "old")))
        assertEquals(2005, seen.size)
        bus.clear("p1")
        assertEquals("line 2004", bus.lines.value.last().text)
    }
}
