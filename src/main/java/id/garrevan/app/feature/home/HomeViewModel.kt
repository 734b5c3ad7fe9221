/*
 * Exposes the server controller's state to the home screen and forwards the stop, public-port and
 * device-refresh actions back to the controller. The derived flows start eagerly in
 * viewModelScope, so they hold a value before their source first emits.
 */
package id.garrevan.app.feature.home

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.service.ServerController

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val c: ServerController,
    settings: SettingsStore,
) : ViewModel() {

    val running = c.running
    val startedAt = c.startedAt
    val tunnel = c.tunnel.state
    val online = c.network.online
    val device = c.device

    /**
     * Seeded from the current settings, so it has a valid value before the settings flow emits.
     */
    val publicPorts = settings.settings
        .map { it.tunnelPorts }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.current.tunnelPorts)

    /** Target tunnel: situs web + tiap proyek yang punya port. */
    val targets = c.projects.projects
        .map { list ->
            buildList {
                add(TunnelTarget("Situs web", 8080))
                // Projects with a null port are skipped, so the list always starts with the 8080
                // entry; two projects, only one with a port, give two targets.
                list.forEach { s -> s.port?.let { add(TunnelTarget(s.name, it)) } }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, listOf(TunnelTarget("Situs web", 8080)))

    fun stop() {
        c.requestStop()
    }

    fun setPublic(port: Int, on: Boolean) {
        c.setPublic(port, on)
    }

    fun refreshDevice(): Job = c.refreshDevice()
}
