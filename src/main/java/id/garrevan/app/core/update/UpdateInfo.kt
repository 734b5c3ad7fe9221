/*
 * Describes one update release: version, download URL, size, SHA-256 checksum and release notes.
 */
package id.garrevan.app.core.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: List<String>,
)
