/*
 * Handle to one running project: pid, liveness, failure time and an info flow, plus
 * start/stop/restart controls.
 */
package id.garrevan.app.core.linux

import kotlinx.coroutines.flow.StateFlow

/**
 * Handle ke project yang sedang berjalan.
 */
interface ProjectProcess {
    val pid: Int?
    val name: String
    val failedAt: Long?
    val isAlive: Boolean
    fun stop()
    fun start()
    fun restart()
    val info: StateFlow<ProcInfo>
}
