package id.garrevan.app.core.tunnel

/**
 * Terowongan bernama dengan daftar rute hostname.
 */
data class NamedTunnel(
    val connections: Int = 0,
    val phase: TunnelPhase = TunnelPhase.STARTING,
    /** Rute hostname → layanan. */
    val routes: List<TunnelRoute> = emptyList(),
    val error: String? = null,
)
