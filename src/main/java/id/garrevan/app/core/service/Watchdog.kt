/*
 * Periodic health tick for the whole app: every 15 minutes it runs the controller's checkHealth
 * (license and update checks when due, dead parts restarted, failed projects retried).
 */
package id.garrevan.app.core.service

import android.content.Context
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Watchdog {
    private const val PERIOD_MS = 15 * 60_000L

    @Volatile private var job: Job? = null

    /** Sekali per proses; panggilan berikutnya tidak berbuat apa-apa. */
    @Synchronized
    fun schedule(context: Context) {
        if (job != null) return
        val entry = EntryPointAccessors.fromApplication(context.applicationContext, ServiceEntryPoint::class.java)
        // The controller is looked up at the first tick, so starting the app builds no server parts.
        job = entry.scope().launch {
            while (true) {
                delay(PERIOD_MS)
                runCatching { entry.controller().checkHealth() }
            }
        }
    }
}
