/*
 * Creates new projects for the new-project screen, either from a template or from a git repo. Both
 * paths share the busy flag to refuse overlapping requests, create the project through the
 * repository, report its id through onDone, then clear the flag. The git path first checks its
 * inputs synchronously and returns an error message, or null once work has been launched. It then
 * saves the git settings and hands deploy-then-start to the controller's scope.
 */
package id.garrevan.app.feature.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.linux.GitDeployer
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.linux.ProjectTemplate
import id.garrevan.app.core.service.ServerController
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NewProjectViewModel @Inject constructor(
    private val repo: ProjectRepository,
    private val git: GitDeployer,
    private val controller: ServerController,
) : ViewModel() {

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Buat proyek dari repo GitHub, lalu deploy dan start otomatis. */
    fun createFromGit(
        name: String,
        urlInput: String,
        branch: String,
        kind: GitKind,
        cmd: String,
        portText: String,
        token: String,
        onDone: (Long) -> Unit,
    ): String? {
        // While a create is already running, the call does nothing and returns null.
        if (_busy.value) return null
        val url = GitDeployer.normalizeUrl(urlInput)
            ?: return "URL repo belum benar. Contoh: https://github.com/nama/repo atau nama/repo"
        // Blank port text means no port. Non-numeric text makes the whole function return an error
        // through the non-local return.
        val port = portText.trim().ifEmpty { null }?.let {
            it.toIntOrNull() ?: return "Port harus angka"
        }
        // The port must lie in 1024–65535 and outside RESERVED_PORTS, so 80 or 70000 are rejected.
        if (port != null && (port !in 1024..65535 || port in ProjectRepository.RESERVED_PORTS)) {
            return "Port $port tidak bisa dipakai (pilih 1024–65535, bukan 8080/2222)"
        }
        if (kind != GitKind.STATIC && cmd.isBlank()) return "Isi perintah start, misalnya ${kind.defaultCmd}"
        // The static kind always gives STATIC. Otherwise a port makes the project WEB, and no port
        // makes it BOT.
        val type = if (kind == GitKind.STATIC) ProjectType.STATIC
            else if (port != null) ProjectType.WEB else ProjectType.BOT
        // A static site without a port falls back to the kind's default port, 8081. Other kinds
        // keep the given port, which may be null.
        val template = ProjectTemplate(
            id = "github",
            name = "GitHub",
            description = "",
            type = type,
            runtime = kind.runtime,
            defaultPort = if (kind == GitKind.STATIC && port == null) kind.defaultPort else port,
            needsBotToken = false,
            files = emptyMap(),
            startCommand = cmd.trim(),
        )
        _busy.value = true
        viewModelScope.launch {
            try {
                // A blank name falls back to the URL's last segment without .git, so
                // ".../a/bot.git" becomes "bot".
                val p = repo.create(template, name.ifBlank { url.substringAfterLast('/').removeSuffix(".git") })
                // A blank branch defaults to "main".
                git.save(p, url, branch.trim().ifEmpty { "main" }, token)
                onDone(p.id)
                // deploy berjalan di scope ServerController (bertahan meski keluar dari layar)
                controller.scope.launch {
                    val failure = git.deploy(p)
                    // The project is started only when deploy returns null.
                    if (failure == null) controller.startProject(p) // langsung dijalankan setelah deploy berhasil
                }
            } finally {
                // Busy clears once the project is saved, not when the deploy finishes, because the
                // deploy runs in another scope.
                _busy.value = false
            }
        }
        return null
    }

    fun create(t: ProjectTemplate, name: String, botToken: String?, onDone: (Long) -> Unit) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val p = repo.create(t, name)
                // The bot token is stored only when it is non-blank.
                if (!botToken.isNullOrBlank()) repo.saveBotToken(p.id, botToken)
                onDone(p.id)
            } finally {
                _busy.value = false
            }
        }
    }
}
