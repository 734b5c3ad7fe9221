package id.garrevan.app.core.common

/**
 * Severity of a log line, declared from least to most severe.
 */
enum class LogLevel {
    INFO, WARN, ERROR
}
