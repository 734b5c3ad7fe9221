package id.garrevan.app.core.tunnel

/** Terowongan cepat (quick tunnel) untuk satu porta lokal. */
data class QuickTunnel(
    val port: Int,
    val url: String? = null,
    val connections: Int = 0,
    val phase: TunnelPhase = TunnelPhase.STARTING,
)
