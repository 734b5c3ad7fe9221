/*
 * Snapshot of update status; the defaults describe an idle state with no release info, zero
 * progress and no message.
 */
package id.garrevan.app.core.update

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val info: UpdateInfo? = null,
    val progress: Float = 0f,
    val message: String? = null,
    /** Modal update aktif di layar saat ini. */
    val promptVisible: Boolean = false,
)
