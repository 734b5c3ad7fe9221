package id.garrevan.app.core.tunnel

/** Ringkasan terowongan gabungan. */
data class TunnelState(
    /** Terowongan cepat per porta lokal. */
    val quick: Map<Int, QuickTunnel> = emptyMap(),
    /** Terowongan bernama, bila ada. */
    val named: NamedTunnel? = null,
) {
    /** Jumlah terowongan yang tersambung. */
    val connectedCount: Int
        get() = quick.values.count { it.phase == TunnelPhase.CONNECTED } +
            if (named?.phase == TunnelPhase.CONNECTED) 1 else 0

    /** Alamat publik utama: rute pertama terowongan bernama yang tersambung, lalu URL terowongan cepat. */
    val primaryAddress: String?
        get() = named?.takeIf { it.phase == TunnelPhase.CONNECTED }?.routes?.firstOrNull()?.hostname
            ?: quick.values.firstOrNull { it.url != null }?.url?.removePrefix("https://")
}
