package id.garrevan.app.core.tunnel

/** Satu rute hostname terowongan ("https://app.example" + "http://localhost:3001"). */
data class TunnelRoute(val hostname: String, val service: String) {
    /** Porta lokal yang dituju; null bila layanan tidak diakhiri porta. */
    val port: Int?
        get() = Regex(":(\\d+)/?$").find(service)?.groupValues?.get(1)?.toIntOrNull()
}
