package id.garrevan.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.linux.LinuxManager
import id.garrevan.app.core.linux.LinuxPackage
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.service.ServerController
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Layar Linux: status, aksi install/update per-komponen, benchmark, terminal, pengaturan. */
@HiltViewModel
class LinuxViewModel @Inject constructor(
    private val linux: LinuxManager,
    private val controller: ServerController,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    /**
     * The manager's own StateFlow is passed through unchanged, so the screen sees every state the
     * manager publishes.
     */
    val state: StateFlow<LinuxState> = linux.state

    /** Mode compat proot tanpa seccomp. */
    val noSeccomp: StateFlow<Boolean> = settingsStore.settings
        .map { it.prootNoSeccomp }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settingsStore.current.prootNoSeccomp)

    /**
     * Install, package and version actions all delegate one-to-one to LinuxManager and return
     * whatever it returns.
     */
    fun install() = linux.install()
    fun installPackage(p: LinuxPackage) = linux.installPackage(p)
    fun removePackage(p: LinuxPackage) = linux.removePackage(p)
    fun checkVersions() = linux.checkVersions()
    fun benchmark() = linux.benchmark()
    /**
     * Uninstall is the only Linux action routed through ServerController instead of LinuxManager.
     */
    fun uninstall() = controller.uninstallLinux()
    fun run(cmd: String) = linux.runCustom(cmd)
    fun setNoSeccomp(v: Boolean) = settingsStore.setProotNoSeccomp(v)
}
