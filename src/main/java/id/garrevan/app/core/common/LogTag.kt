package id.garrevan.app.core.common

/**
 * Category of a log line; label holds its human-readable name.
 */
enum class LogTag(val label: String) {
    SERVER("Server"),
    WEB("Web"),
    TUNNEL("Tunnel"),
    SFTP("SFTP"),
    LINUX("Linux"),
    PROJECT("Proyek"),
    APP("App");
}
