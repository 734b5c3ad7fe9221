/*
 * Defines the tunnel connection phases, each with an Indonesian display label; text adds "..."
 * only to STARTING and RECONNECTING.
 */
package id.garrevan.app.core.tunnel

/** Fase koneksi terowongan. */
enum class TunnelPhase(val label: String) {
    /**
     * Default phase for new QuickTunnel and NamedTunnel values.
     */
    STARTING("Menyambung"),
    CONNECTED("Terhubung"),
    RECONNECTING("Menyambung ulang"),
    OFFLINE("Menunggu jaringan"),
    FAILED("Gagal, dicoba lagi otomatis");

    /** Label untuk ditampilkan, dengan elipsis otomatis pada fase sementara. */
    val text: String
        get() = if (this == STARTING || this == RECONNECTING) "$label..." else label
}
