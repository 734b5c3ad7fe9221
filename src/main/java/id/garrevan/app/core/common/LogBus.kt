/*
 * Keeps an in-memory, size-capped history of log lines as a StateFlow and passes each new line to
 * registered sinks. add() stamps the current time, appends under the lock, then calls the sinks
 * outside it. restore() appends persisted lines with their own timestamps and skips the sinks.
 */
package id.garrevan.app.core.common

import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central structured log store. Lines are kept in a bounded list holding
 * at most the newest [max] entries.
 *
 * Thread-safe: append() is synchronized; readers get an immutable snapshot list.
 */
@Singleton
class LogBus @Inject constructor() {

    /**
     * With 2000 lines held, one more append gives 2001, and takeLast keeps only the newest 2000,
     * dropping the oldest.
     */
    private val max = 2000
    /**
     * Source of LogLine.id, incremented only inside the synchronized append. Ids keep rising
     * within the process, since clear() doesn't reset this counter.
     */
    private var seq = 0L

    private val _lines = MutableStateFlow<List<LogLine>>(emptyList())
    val lines: StateFlow<List<LogLine>> = _lines.asStateFlow()

    // Extra sinks, fired for every new line.
    private val sinks = CopyOnWriteArrayList<(LogLine) -> Unit>()
    fun addSink(sink: (LogLine) -> Unit) { sinks += sink }

    fun add(
        tag: LogTag,
        text: String,
        level: LogLevel = LogLevel.INFO,
        source: String? = null
    ) {
        val line = append(tag, text, level, source, System.currentTimeMillis())
        // Each sink runs inside runCatching, so a throwing sink neither stops the others nor
        // reaches the caller.
        sinks.forEach { runCatching { it(line) } }
    }

    /** Re-inject persisted lines without firing the sinks. */
    fun restore(tag: LogTag, source: String, lines: List<Triple<Long, LogLevel, String>>) {
        // Restored lines get ids after the existing ones, so list order follows restore order
        // rather than their timestamps.
        lines.forEach { (t, level, text) -> append(tag, text, level, source, t) }
    }

    @Synchronized
    private fun append(
        tag: LogTag,
        text: String,
        level: LogLevel,
        source: String?,
        time: Long
    ): LogLine {
        val line = LogLine(seq++, time, tag, level, text.trimEnd(), source)
        // A new list is built on each append instead of mutating the old one, so a snapshot a
        // collector already holds never changes.
        val next = _lines.value + line
        _lines.value = if (next.size > max) next.takeLast(max) else next
        return line
    }

    fun info(tag: LogTag, text: String, source: String? = null) = add(tag, text, LogLevel.INFO, source)
    fun warn(tag: LogTag, text: String, source: String? = null) = add(tag, text, LogLevel.WARN, source)
    fun error(tag: LogTag, text: String, source: String? = null) = add(tag, text, LogLevel.ERROR, source)

    /** Wipe logs — for the whole bus, or only the lines of [source] when it is set. */
    @Synchronized
    fun clear(source: String? = null) {
        // Filtering by source leaves lines with a null source or another source in place.
        _lines.value = if (source == null) emptyList() else _lines.value.filterNot { it.source == source }
    }
}
