package id.garrevan.app.core.monitor

/** Cuplikan status perangkat untuk /api/status dan layar. */
data class DeviceStats(
    val batteryPct: Int = 0,
    val tempC: Float = 0f,
    val ramUsedMb: Long = 0,
    val ramTotalMb: Long = 0,
    val addresses: List<Address> = emptyList(),
) {
    /** Alamat LAN utama, atau null bila HP tidak tersambung ke jaringan lokal. */
    val ip: String? get() = addresses.firstOrNull()?.ip

    /** Satu alamat IPv4 lokal dengan nama jaringannya. */
    data class Address(val label: String, val ip: String)
}
