/*
 * Exposes server, tunnel and network state and the named-tunnel setting to the domain screen, and
 * handles saving or removing a tunnel token. Most values pass straight through from
 * ServerController flows. The enabled flag and the port-name map are derived and shared eagerly in
 * the view-model scope, while token presence is tracked locally.
 */
package id.garrevan.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.tunnel.TunnelManager
import id.garrevan.app.core.tunnel.TunnelState
import id.garrevan.app.core.web.WebServer
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class DomainViewModel @Inject constructor(
    private val controller: ServerController,
    settings: SettingsStore,
) : ViewModel() {

    val running: StateFlow<Boolean> = controller.running
    val tunnel: StateFlow<TunnelState> = controller.tunnel.state

    val online: StateFlow<Boolean> = controller.network.online

    /**
     * Seeded with the current setting so the value is correct before the settings flow first
     * emits.
     */
    val enabled: StateFlow<Boolean> = settings.settings
        .map { it.namedTunnel }.stateIn(viewModelScope, SharingStarted.Eagerly, settings.current.namedTunnel)

    /** Nama per port; nama proyek menimpa label bawaan port 8080. */
    val portNames: StateFlow<Map<Int, String>> = controller.projects.projects.map { list ->
        mapOf(WebServer.PORT to "Situs web") + list.mapNotNull { p -> p.port?.let { it to p.name } }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, mapOf(WebServer.PORT to "Situs web"))

    /**
     * Read from the controller only once, at construction; after that only save and remove here
     * update it.
     */
    private val _hasToken = MutableStateFlow(controller.hasTunnelToken())
    val hasToken: StateFlow<Boolean> = _hasToken.asStateFlow()

    /**
     * Terima token atau tempelan dari dashboard.
     * Mengembalikan pesan error, atau `null` bila tersimpan.
     */
    fun save(text: String): String? {
        // Unrecognized text returns the message early, so nothing is stored and hasToken stays
        // unchanged.
        val token = TunnelManager.extractToken(text)
            ?: return "Token tidak dikenali. Tempel token (diawali eyJ...) atau seluruh perintah dari dashboard."
        controller.saveTunnelToken(token)
        _hasToken.value = true
        return null
    }

    /** Aktifkan/nonaktifkan named tunnel. */
    fun setEnabled(on: Boolean) { controller.setNamedTunnel(on) }

    /** Hapus token tunnel yang tersimpan. */
    fun remove() {
        controller.removeTunnelToken()
        _hasToken.value = false
    }
}
