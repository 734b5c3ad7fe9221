package id.garrevan.app.core.license

/** State lisensi. */
data class LicenseState(
    val phase: LicensePhase = LicensePhase.CHECKING,
    val maskedKey: String? = null,
    val status: String? = null,
    val expiresAt: Long? = null,
    val maxDevices: Int? = null,
    val checkedAt: Long? = null,
    val message: String? = null,
)
