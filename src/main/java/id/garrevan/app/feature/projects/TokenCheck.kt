package id.garrevan.app.feature.projects

/** Hasil cek token bot. */
data class TokenCheck(val running: Boolean = false, val ok: Boolean? = null, val message: String? = null)
