package id.garrevan.app.core.license

/** Hasil aktivasi lisensi. */
sealed interface ActivateResult {
    /** Kunci tersimpan dan aktif. */
    data object Ok : ActivateResult
    /** Format salah atau server menolak kunci. */
    data class Rejected(val message: String) : ActivateResult
    /** Server tidak bisa dihubungi atau menjawab selain 200. */
    data class Failed(val message: String) : ActivateResult
}
