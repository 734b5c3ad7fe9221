/*
 * Backs the files and SSH/SFTP screen by exposing controller settings and status as state flows,
 * managing authorized keys, and browsing folders through FileBrowser. Browsing keeps one
 * FolderState that open replaces asynchronously. The up, refresh and delete calls all route back
 * through open, and the constructor opens the root at once.
 */
package id.garrevan.app.feature.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import id.garrevan.app.core.files.FileBrowser
import id.garrevan.app.core.files.FileItem
import id.garrevan.app.core.files.SftpServer
import id.garrevan.app.core.files.SshKeyInfo
import id.garrevan.app.core.files.SshKeys
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.monitor.DeviceStats
import id.garrevan.app.core.service.ServerController

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class FilesViewModel @Inject constructor(
    private val browser: FileBrowser,
    private val controller: ServerController,
    private val sshKeys: SshKeys,
) : ViewModel() {

    val keys: StateFlow<List<SshKeyInfo>> = sshKeys.keys

    /**
     * Eager sharing seeded with the current setting gives a usable value before the settings flow
     * first emits.
     */
    val sshPassword: StateFlow<Boolean> = controller.settings.settings.map { it.sshPassword }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        controller.settings.current.sshPassword
    )

    fun addKey(text: String): String? = sshKeys.add(text)
    fun removeKey(fingerprint: String) { sshKeys.remove(fingerprint) }
    fun setSshPassword(v: Boolean) { controller.settings.setSshPassword(v) }

    val sshShell: StateFlow<Boolean> = controller.settings.settings.map { it.sshShell }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        controller.settings.current.sshShell
    )

    val sftpStatus: StateFlow<RunStatus> = controller.sftpStatus
    val running: StateFlow<Boolean> = controller.running
    val device: StateFlow<DeviceStats> = controller.device

    val password: StateFlow<String?> = controller.sftpAccount.password
    val user: String = controller.sftpAccount.user
    /**
     * Fixed value, not read from settings or the controller.
     */
    val port: Int = SftpServer.PORT

    fun setSshShell(v: Boolean) { controller.settings.setSshShell(v) }
    val shellUsesLinux: Boolean get() = controller.sftp.shellUsesLinux

    private val _folder = MutableStateFlow(FolderState())
    val folder: StateFlow<FolderState> = _folder.asStateFlow()

    init {
        open("") // mulai dari akar
    }

    fun open(path: String) {
        viewModelScope.launch {
            // Keeps the old items visible while marking the new path as loading.
            _folder.value = _folder.value.copy(path = path, loading = true)
            // A listing failure yields an empty folder instead of propagating, so loading still
            // ends.
            val items = runCatching { browser.list(path) }.getOrDefault(emptyList())
            // A listing that returns after another folder was opened is dropped, so a slower
            // earlier load cannot replace the folder now shown.
            if (_folder.value.path == path) _folder.value = FolderState(path, items, loading = false)
        }
    }

    /** Hapus [item]. Folder teratas milik **proyek** (nama = slug proyek) & `web` bawaan
     *  ditolak — hapus lewat menu proyek. Mengembalikan pesan hasil. */
    suspend fun delete(item: FileItem): String {
        // Only a top-level directory, whose path has no slash, is guarded; "blog" equals its slug,
        // but "blog/img" does not.
        val slug = item.path.substringBefore('/')
        if (item.path == slug && item.isDir) {
            // Projects are checked before the built-in web folder, so a project slugged web gets
            // the project message.
            val p = controller.projects.projects.value.firstOrNull { it.slug == slug }
            if (p != null) return "Folder milik proyek \"${p.name}\". Hapus lewat Proyek → ${p.name} → Hapus proyek."
            if (slug == "web") return "Folder web bawaan GarreVan tidak bisa dihapus."
        }
        // Both outcomes call refresh, which only launches a reload, so the message returns before
        // the listing updates.
        return browser.delete(item.path).fold(
            onSuccess = { refresh(); "${item.name} dihapus" },
            onFailure = { refresh(); "Gagal menghapus: ${it.message}" },
        )
    }

    fun up() {
        // Drops the last segment: "a/b" becomes "a", and "a" becomes the root "".
        val parent = _folder.value.path.substringBeforeLast('/', "")
        open(parent)
    }

    /** muat ulang isi folder yang sedang terbuka */
    fun refresh() = open(_folder.value.path)

    // reset password SFTP
    fun resetPassword() { controller.resetSftpPassword() }
}
