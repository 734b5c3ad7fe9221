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
import id.garrevan.app.core.web.WebServer

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val controller: ServerController,
    settings: SettingsStore,
) : ViewModel() {

    val running = controller.running
    val startedAt = controller.startedAt
    val tunnel = controller.tunnel.state
    val online = controller.network.online
    val device = controller.device

    /**
     * Seeded from the current settings, so it has a valid value before the settings flow emits.
     */
    val publicPorts = settings.settings
        .map { it.tunnelPorts }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.current.tunnelPorts)

    /** Target tunnel: situs web + tiap proyek yang punya port. */
    val targets = controller.projects.projects
        .map { list ->
            buildList {
                add(TunnelTarget("Situs web", WebServer.PORT))
                // Projects with a null port are skipped, so the list always starts with the 8080
                // entry; two projects, only one with a port, give two targets.
                list.forEach { p -> p.port?.let { add(TunnelTarget(p.name, it)) } }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, listOf(TunnelTarget("Situs web", WebServer.PORT)))

    fun stop() {
        controller.requestStop()
    }

    fun setPublic(port: Int, on: Boolean) {
        controller.setPublic(port, on)
    }

    fun refreshDevice(): Job = controller.refreshDevice()
}
