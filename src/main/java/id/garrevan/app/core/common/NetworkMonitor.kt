/*
 * Tracks whether the default network has internet capability, exposes it as a StateFlow and logs
 * only real changes. A default-network callback registered once at construction re-checks state on
 * every network event. update() compares against the last value and records restoredAt when
 * connectivity returns.
 */
package id.garrevan.app.core.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches connectivity of the default network and logs when it is lost or
 * comes back.
 */
@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
    private val log: LogBus
) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Seeded with a synchronous check so online is meaningful before any callback. cm must stay
     * declared above, because property initializers run in order and isOnlineNow reads it.
     */
    private val _online = MutableStateFlow(isOnlineNow())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Epoch millis of the most recent offline→online transition (0 = never seen one). */
    @Volatile var restoredAt: Long = 0L
        private set

    init {
        // If registration throws, online keeps its initial value and is never updated afterwards.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = update()
                override fun onLost(network: Network) = update()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                    update()
            })
        }
    }

    private fun update() {
        val now = isOnlineNow()
        // Capability changes fire often, and returning here keeps it to one log line per actual
        // transition.
        if (now == _online.value) return
        _online.value = now
        if (now) {
            restoredAt = System.currentTimeMillis()
            log.info(LogTag.SERVER, "Jaringan tersambung lagi")
        } else {
            log.warn(LogTag.SERVER, "Jaringan terputus")
        }
    }

    private fun isOnlineNow(): Boolean = runCatching {
        // No active network or no capabilities counts as offline, and any exception from
        // ConnectivityManager also yields false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)
}
