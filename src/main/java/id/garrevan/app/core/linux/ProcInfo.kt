/*
 * Immutable snapshot of status, start time, restart count and last exit code.
 */
package id.garrevan.app.core.linux

data class ProcInfo(
    val status: RunStatus = RunStatus.STOPPED,
    val startedAt: Long? = null,
    val restarts: Int = 0,
    val exitCode: Int? = null,
    val pid: Int? = null,
)
