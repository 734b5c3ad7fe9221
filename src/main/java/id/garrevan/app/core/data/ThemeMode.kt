package id.garrevan.app.core.data

/**
 * Mode tema aplikasi.
 * SYSTEM = ikuti mode gelap/terang perangkat; LIGHT/DARK = paksa.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
