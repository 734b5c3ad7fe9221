package id.garrevan.app.core.linux

/**
 * Status modul Linux.
 */
data class LinuxState(
    val installed: Boolean = false,
    val release: String? = null,
    val busy: String? = null,
    val stage: String? = null,
    val progress: Float? = null,
    /** Versi per paket; absen = belum terpasang. */
    val versions: Map<LinuxPackage, String?> = emptyMap(),
    val bench: String? = null,
    val lastError: String? = null,
) {
    val node: String? get() = versions[LinuxPackage.NODE]
    val python: String? get() = versions[LinuxPackage.PYTHON]
}
