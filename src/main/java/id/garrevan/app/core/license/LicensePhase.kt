package id.garrevan.app.core.license

/** Fase lisensi. */
enum class LicensePhase { CHECKING, NEED_KEY, ACTIVE, INVALID, OFFLINE_EXPIRED }
