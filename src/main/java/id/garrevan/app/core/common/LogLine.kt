package id.garrevan.app.core.common

/** A single structured log entry. */
data class LogLine(
    val id: Long,
    val time: Long,            // epoch millis
    val tag: LogTag,
    val level: LogLevel,
    val text: String,
    val source: String? = null // origin of the line, or null for general logs
)
