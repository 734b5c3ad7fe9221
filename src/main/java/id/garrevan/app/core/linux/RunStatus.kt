/*
 * Lifecycle states of a project process, each with an Indonesian label.
 */
package id.garrevan.app.core.linux

/** Status runtime sebuah proyek. */
enum class RunStatus(val label: String) {
    STOPPED("Mati"),
    STARTING("Menyiapkan"),
    RUNNING("Aktif"),
    RESTARTING("Memulai ulang"),
    FAILED("Gagal"),
}
