package id.garrevan.app.core.linux

import id.garrevan.app.core.data.db.Runtime

/**
 * Paket [LinuxPackage] yang bisa dipasang di rootfs.
 */
enum class LinuxPackage(
    val label: String,
    val desc: String,
    val apk: String,
    /** Perintah untuk memunculkan versi; keluarannya dibaca lewat [parse]. */
    val probe: String,
    private val versionRegex: Regex,
) {
    NODE("Node.js", "Express, grammY, npm", "nodejs npm", "node -v", Regex("v(\\d+\\.\\d+\\.\\d+)")),
    PYTHON("Python", "FastAPI, Flask, aiogram, pip", "python3 py3-pip", "python3 -V", Regex("Python (\\d+\\.\\d+\\.\\d+)")),
    GIT("Git", "Clone repo dari GitHub", "git", "git --version", Regex("git version (\\d+\\.\\d+\\.\\d+)"));

    /** Versi mentah diambil dari keluaran [probe]. */
    fun parse(out: String): String? = versionRegex.find(out)?.groupValues?.get(1)

    companion object {
        fun forRuntime(r: Runtime): LinuxPackage? = when (r) {
            Runtime.NODE -> NODE
            Runtime.PYTHON -> PYTHON
            Runtime.NONE -> null
        }
    }
}
