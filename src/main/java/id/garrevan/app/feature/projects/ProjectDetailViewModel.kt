/*
 * Backs one project's detail screen. It reads the project id from the navigation arguments and
 * derives eager StateFlows from the server controller, log bus, settings and Git deployer: the
 * project record, process info, filtered console lines, RAM, tunnel exposure and Git status. User
 * actions are forwarded to those same collaborators. Env names, file-managed keys and the token
 * check live in local MutableStateFlows that don't observe the repository, so every env or token
 * write is followed by refreshEnv or a direct reset. Git info is recomputed whenever the project
 * emits or _gitTick is bumped after a deploy or a save.
 */
package id.garrevan.app.feature.projects

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.linux.GitDeployer
import id.garrevan.app.core.linux.GitInfo
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.linux.ProcInfo
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.tunnel.TunnelState

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Detail proyek + konsolnya. */
@HiltViewModel
class ProjectDetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val controller: ServerController,
    private val settings: SettingsStore,
    private val log: LogBus,
    private val git: GitDeployer,
) : ViewModel() {

    /**
     * The argument is read as Number so both Int and Long values work; if it is missing,
     * checkNotNull throws IllegalStateException and the ViewModel is never built.
     */
    val id: Long = checkNotNull(savedState.get<Number>("id")).toLong()

    private val repo: ProjectRepository = controller.projects

    /**
     * Seeded with repo.current(id) so a value exists before the list emits; it turns null once the
     * list no longer holds this id, for example after deletion.
     */
    val project: StateFlow<ProjectEntity?> =
        repo.projects.map { it.firstOrNull { p -> p.id == id } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, repo.current(id))

    /** Info proses dari [controller.runner]. */
    val info: StateFlow<ProcInfo> = project
        .flatMapLatest { p ->
            if (p == null) flowOf(ProcInfo())
            else controller.runner.process(p).info
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProcInfo())

    /**
     * Console lines are keyed by "p" plus the id, so project 7 keeps only lines whose source is
     * "p7"; clearLog uses the same key.
     */
    val logs: StateFlow<List<LogLine>> =
        log.lines.map { it.filter { l -> l.source == "p$id" } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null whenever the runner's map has no entry for this id.
     */
    val ramKb: StateFlow<Long?> =
        controller.runner.ramKb.map { it[id] }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True bila layanan latar sedang jalan — indikator persisten di UI. */
    val running: StateFlow<Boolean> = controller.running

    /** Status dashboard Linux/Proot. */
    val linux: StateFlow<LinuxState> = controller.linux.state

    /** Apakah proyek ini dibuka publik lewat tunnel (port ada di `tunnelPorts`). */
    val isPublic: StateFlow<Boolean> =
        combine(project, settings.settings) { p, s -> p?.port?.let { it in s.tunnelPorts } ?: false }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Status tunnel global. */
    val tunnel: StateFlow<TunnelState> = controller.tunnel.state

    /** Daftar nama env yang tersimpan (nilainya tak pernah di-stream ke UI). */
    private val _envNames = MutableStateFlow(repo.envNames(id))
    val envNames: StateFlow<List<String>> = _envNames.asStateFlow()

    /** Kunci yang dikelola lewat file. */
    private val _fileEnvNames = MutableStateFlow(
        repo.current(id)?.let { repo.fileEnv(it).keys.sorted() }.orEmpty(),
    )
    /**
     * The sorted keys of the project's file env; built from repo.current at construction and later
     * from project.value in refreshEnv.
     */
    val fileEnvNames: StateFlow<List<String>> = _fileEnvNames.asStateFlow()

    /** Hasil cek token bot Telegram terakhir. */
    private val _tokenCheck = MutableStateFlow(TokenCheck())
    val tokenCheck: StateFlow<TokenCheck> = _tokenCheck.asStateFlow()

    /**
     * Re-reads both name lists from the repository; every env or token write below calls this,
     * otherwise the UI would keep showing the stale lists.
     */
    fun refreshEnv() {
        _envNames.value = repo.envNames(id)
        _fileEnvNames.value = project.value?.let { repo.fileEnv(it).keys.sorted() }.orEmpty()
    }

    /** Info Git proyek ini; dihitung ulang tiap [_gitTick] naik. */
    private val _gitTick = MutableStateFlow(0)
    /**
     * Lazy, so the combine and the synchronous git.info seed run only on first read. Each
     * increment of _gitTick is a new value, so combine re-runs git.info even when the project
     * itself is unchanged.
     */
    val gitInfo: StateFlow<GitInfo?> by lazy {
        combine(project, _gitTick) { p, _ ->
            p?.let { git.info(it) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, repo.current(id)?.let { git.info(it) })
    }

    /** Sedang narik update dari Git. */
    val deploying: StateFlow<Boolean> by lazy {
        // True exactly while git.busy contains this project's id.
        git.busy
            .map { it.contains(id) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    }

    /** Pesan galat deploy/pull terakhir (null = sukses / belum ada). */
    private val _deployError = MutableStateFlow<String?>(null)
    val deployError: StateFlow<String?> = _deployError.asStateFlow()

    /** Tarik update Git proyek. Bila deploy sukses dan proses sedang jalan,
     *  restart supaya kode baru kepakai. */
    fun pull() {
        val proj = project.value ?: return
        // Clears the previous error before the new attempt, so the UI doesn't show an old failure
        // during the pull.
        _deployError.value = null
        // Launched in the controller's scope, not viewModelScope, so the deploy and any restart
        // are not tied to this ViewModel's lifetime.
        controller.scope.launch {
            val err = git.deploy(proj)
            _deployError.value = err
            // Bumped on failure too, so gitInfo re-reads the repository state after any deploy
            // attempt.
            _gitTick.value++
            // Bila tadinya jalan dan deploy sukses, bangkitkan ulang dengan kode baru.
            if (err == null && controller.runner.process(proj).isAlive) controller.restartProject(proj)
        }
    }

    /**
     * Simpan deklarasi Git (URL tetap, branch, token) lewat modal. Branch kosong
     * berarti branch lama dipakai.
     */
    fun saveGit(branch: String, token: String) {
        val p = project.value ?: return
        // Returns silently when no Git info is known; the URL always comes from the current info
        // and can't be changed here.
        val cur = gitInfo.value ?: return
        // A branch that is blank after trimming, such as "  ", keeps cur.branch.
        git.save(p, cur.url, branch.trim().ifEmpty { cur.branch }, token)
        _gitTick.value++
    }

    /** Jalur aplikasi proyek ini. */
    fun appPath(p: ProjectEntity): String = repo.appPath(p)

    /** Jalur log proyek ini: /{slug}/shared/logs/app.log */
    fun logPath(p: ProjectEntity): String = "/${p.slug}/shared/logs/app.log"

    /** Apakah proyek ini di dashboard Linux/Proot (perlu distro terpasang). */
    fun needsLinux(p: ProjectEntity): Boolean = controller.runner.needsLinux(p)

    /** Apakah tersimpan token bot untuk proyek ini (nilai tak pernah ditampilkan). */
    fun hasToken(p: ProjectEntity): Boolean = repo.hasBotToken(p)

    /**
     * These return null without acting when the project isn't loaded; otherwise they return the
     * controller's Job.
     */
    fun start(): Job? = project.value?.let { controller.startProject(it) }
    fun stop(): Job? = project.value?.let { controller.stopProject(it) }
    fun restart(): Job? = project.value?.let { controller.restartProject(it) }

    /** Buka/tutup port ini lewat tunnel (publik). */
    fun setPublic(on: Boolean) = project.value?.port?.let { controller.setPublic(it, on) }
    /**
     * Clears only this project's console lines.
     */
    fun clearLog() = log.clear("p$id")

    /**
     * Simpan pengaturan dari modal Kelola: perintah start + port.
     * Mengembalikan pesan galat, atau null bila berhasil.
     */
    fun saveSettings(command: String, portText: String): String? {
        val p = project.value ?: return "Proyek tidak ditemukan"
        val cmd = command.trim()
        // Only STATIC projects may save an empty start command.
        if (p.type != ProjectType.STATIC && cmd.isEmpty()) return "Perintah start tidak boleh kosong"
        // The port is parsed only when the project already has one; for a portless project
        // portText is ignored and null is saved.
        val port = if (p.port == null) null
            else portText.trim().toIntOrNull() ?: return "Port harus berupa angka"
        // An unchanged port skips the availability check, so re-saving the same settings never
        // reports a conflict.
        if (port != null && port != p.port && !repo.isPortFree(port, p.id)) {
            // Reached only when isPortFree says no. Example: 8080 gives "already in use", while 80
            // gives the 1024–65535 range hint.
            return if (port in 1024..65535) "Port $port sudah dipakai" else "Pakai port 1024–65535"
        }
        // The command is stored trimmed.
        controller.updateProject(p.copy(port = port, startCommand = cmd))
        return null
    }

    /** Simpan/timpa variabel env lewat modal. Nama divalidasi; PORT dikelola khusus. */
    fun putEnv(name: String, value: String): String? {
        val n = name.trim()
        // The name is trimmed before checking, so " FOO " is stored as "FOO".
        if (!ProjectRepository.ENV_NAME.matches(n)) return "Nama hanya huruf, angka, dan _ (tidak diawali angka)"
        // PORT is rejected because it is managed from the Port field in saveSettings.
        if (n == "PORT") return "PORT diatur dari kolom Port"
        repo.setEnv(id, n, value)
        refreshEnv()
        return null
    }

    /** Hapus variabel env. */
    fun removeEnv(name: String) {
        repo.removeEnv(id, name)
        refreshEnv()
    }

    /** Simpan token bot proyek ini. */
    fun saveToken(token: String) {
        repo.saveBotToken(id, token)
        refreshEnv()
        // A previous check result no longer describes the new token, so it is reset to the default
        // state.
        _tokenCheck.value = TokenCheck()
    }

    fun removeToken() {
        repo.removeBotToken(id)
        refreshEnv()
        _tokenCheck.value = TokenCheck()
    }

    /** Peringatan konfigurasi env, atau null. */
    fun envWarning(p: ProjectEntity): String? = repo.envWarning(p)

    /**
     * Cek token Telegram lalu lapor nama bot, atau galatnya. Bila kolom kosong,
     * cek token yang SUDAH tersimpan. Hasilnya di [tokenCheck].
     */
    fun checkToken(typed: String) {
        // Pakai yang diketik; kalau kosong, pakai token tersimpan (cek yang aktif).
        val token = typed.trim().ifEmpty { project.value?.let { repo.effectiveBotToken(it) } }
        // An empty input falls back to the stored effective token; if neither exists, the method
        // fails immediately without launching a check.
        if (token.isNullOrBlank()) {
            _tokenCheck.value = TokenCheck(ok = false, message = "Belum ada token untuk dicek")
            return
        }
        // The checking state stays visible until the launched check replaces it with a success
        // that carries the bot name, or with the error message.
        _tokenCheck.value = TokenCheck(running = true)
        viewModelScope.launch {
            repo.checkBotToken(token)
                .onSuccess { name ->
                    _tokenCheck.value = TokenCheck(ok = true, message = "Token valid: $name")
                }
                .onFailure { e ->
                    _tokenCheck.value = TokenCheck(ok = false, message = e.message ?: "Gagal mengecek token")
                }
        }
    }

    /** Hapus proyek (opsional beserta filenya), lalu panggil [onDone]. */
    fun delete(deleteFiles: Boolean, onDone: () -> Unit) {
        // Returns without calling onDone when the project isn't loaded.
        val p = project.value ?: return
        viewModelScope.launch {
            controller.deleteProject(p, deleteFiles)
            // onDone runs only after deleteProject returns, inside the same coroutine.
            onDone()
        }
    }
}
