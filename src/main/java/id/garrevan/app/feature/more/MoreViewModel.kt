/*
 * Backs the More tab by gathering flows from the settings store, server controller, license
 * manager, update manager and log bus, and by forwarding user actions to those same owners. Only
 * the log count is derived here; every other flow is passed through unchanged. The device name and
 * current version are plain values read once. Actions return whatever their owners return, such as
 * the Job from a device refresh.
 */
package id.garrevan.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.data.Settings
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.data.ThemeMode
import id.garrevan.app.core.license.LicenseManager
import id.garrevan.app.core.license.LicenseState
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.monitor.DeviceStats
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.update.UpdateManager
import id.garrevan.app.core.update.UpdateState
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Tab Lainnya: status perangkat, pengaturan, serta aksi Refresh statistik. */
@HiltViewModel
class MoreViewModel @Inject constructor(
    private val settingsStore: SettingsStore,
    private val controller: ServerController,
    private val licenseManager: LicenseManager,
    private val updateManager: UpdateManager,
    log: LogBus,
) : ViewModel() {

    /**
     * Settings and device stats are the owners' own flows, exposed without copying or mapping.
     */
    val settings: StateFlow<Settings> = settingsStore.settings
    val device: StateFlow<DeviceStats?> = controller.device
    /**
     * Linux state is reached through the controller's linux reference, not an injected
     * LinuxManager.
     */
    val linux: StateFlow<LinuxState> = controller.linux.state
    /**
     * Keeps only the number of log lines, started eagerly with 0 so a value is ready before the
     * screen collects; the bus itself is never stored as a field.
     */
    val logCount: StateFlow<Int> = log.lines
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val license: StateFlow<LicenseState> = licenseManager.state
    /**
     * A plain String read once at construction, not a flow, so the screen gets no later change to
     * it.
     */
    val deviceName: String = licenseManager.deviceName
    val update: StateFlow<UpdateState> = updateManager.state
    /**
     * Read once at construction like deviceName; update progress arrives only through the update
     * flow.
     */
    val currentVersion: String = updateManager.currentVersion

    /**
     * Setters only write the store; the screen sees the result through the settings flow.
     */
    fun setTheme(t: ThemeMode) = settingsStore.setTheme(t)
    /**
     * Persists the auto-start flag only; nothing in this class starts or stops the server.
     */
    fun setAutoStart(v: Boolean) = settingsStore.setAutoStart(v)

    /** Refresh statistik perangkat. */
    fun refreshDevice(): Job = controller.refreshDevice()

    /** True bila token tunnel tersedia (ada domain). */
    fun hasDomain(): Boolean = controller.hasTunnelToken()

    /** Periksa ulang lisensi secara paksa. */
    fun recheckLicense() = licenseManager.refreshOnOpenForce()

    /** Mulai penggantian lisensi. */
    fun changeLicense() = licenseManager.beginChange()

    /** Periksa versi aplikasi terbaru. */
    fun checkUpdate() = updateManager.checkNow()

    /** Buka pop-up pembaruan. */
    fun openUpdate() = updateManager.openPrompt()
}
