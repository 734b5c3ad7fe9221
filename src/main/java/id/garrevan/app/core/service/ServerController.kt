/*
 * Coordinates the web server, SFTP, tunnels and project runner behind one singleton that the UI
 * calls and the Android foreground service drives. Start and stop requests go out as Intents to
 * ServerService, which calls back onServiceStarted and onServiceStopped. Only those callbacks
 * change the running flag and bring the parts up or down. Public-port and named-tunnel choices are
 * written to settings first and applied to live tunnels only while running, so startTunnels can
 * restore them later. While running, checkHealth restarts dead parts and a separate loop watches
 * the tunnels, and state flows expose running, start time, per-part status and device metrics.
 */
package id.garrevan.app.core.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import id.garrevan.app.BuildConfig
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.common.NetworkMonitor
import id.garrevan.app.core.data.SecretStore
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.files.SftpAccount
import id.garrevan.app.core.files.SftpServer
import id.garrevan.app.core.license.LicenseManager
import id.garrevan.app.core.linux.LinuxManager
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.linux.ProjectRunner
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.monitor.DeviceInfo
import id.garrevan.app.core.monitor.DeviceStats
import id.garrevan.app.core.tunnel.TunnelManager
import id.garrevan.app.core.update.UpdateManager
import id.garrevan.app.core.web.WebServer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Central controller for the server, shared as a singleton with [ServerService].
 */
@Singleton
class ServerController @Inject constructor(
    @ApplicationContext private val context: Context,
    val settings: SettingsStore,
    private val log: LogBus,
    val web: WebServer,
    val sftp: SftpServer,
    val sftpAccount: SftpAccount,
    val tunnel: TunnelManager,
    val linux: LinuxManager,
    val projects: ProjectRepository,
    val runner: ProjectRunner,
    private val secrets: SecretStore,
    shellToken: ShellToken,
    val network: NetworkMonitor,
    val license: LicenseManager,
    private val update: UpdateManager,
    val scope: CoroutineScope,
) {
    /**
     * Set true only by onServiceStarted and false only by onServiceStopped. Most actions read it
     * to decide whether to act on live parts or only store a setting.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Start time in epoch milliseconds, null while stopped; statusJson derives uptime from it.
     */
    private val _startedAt = MutableStateFlow<Long?>(null)
    val startedAt: StateFlow<Long?> = _startedAt.asStateFlow()

    /**
     * Web and SFTP are tracked separately. Each goes to STARTING while its start() runs, then
     * RUNNING on success or FAILED on a thrown error, and back to STOPPED in onServiceStopped.
     */
    private val _web = MutableStateFlow(RunStatus.STOPPED)
    val webStatus: StateFlow<RunStatus> = _web.asStateFlow()
    private val _sftp = MutableStateFlow(RunStatus.STOPPED)
    val sftpStatus: StateFlow<RunStatus> = _sftp.asStateFlow()

    private val _device = MutableStateFlow(DeviceStats())
    val device: StateFlow<DeviceStats> = _device.asStateFlow()

    /**
     * The single tunnel watchdog loop; startTunnels cancels any previous one before launching a
     * new one, and onServiceStopped cancels it.
     */
    private var tunnelJob: Job? = null
    /** The start sequence launched by onServiceStarted; onServiceStopped cancels it and waits for it. */
    private var startJob: Job? = null
    /**
     * Passed to the web server in startWeb together with the status callback.
     */
    private val shellApi = ShellApi(this, shellToken)

    /**
     * Keeps the license-block warning to one log line across repeated refused starts; it is
     * cleared once a start passes the check.
     */
    @Volatile private var blockedLogged = false

    init {
        // Refresh device metrics every 5 seconds.
        scope.launch {
            // Loops for as long as scope lives. runCatching keeps one failed read from ending the
            // loop, and the last good snapshot stays in place.
            while (true) {
                runCatching { _device.value = DeviceInfo.read(context) }
                delay(5_000L)
            }
        }
        // React to license changes.
        scope.launch {
            // Every license emission rechecks serverAllowed. If it became false while running, a
            // stop is requested, which ends in onServiceStopped.
            license.state.collect {
                if (!license.serverAllowed && _running.value) requestStop()
            }
        }
    }

    /** Ask the Android service to start. The real init runs in [onServiceStarted]. */
    fun requestStart() {
        // A refused start returns before any Intent is sent, so the service is not started without
        // an allowed license.
        if (!license.serverAllowed) {
            if (!blockedLogged) log.warn(LogTag.SERVER, "Server tidak dinyalakan: aktifkan lisensi dulu")
            blockedLogged = true
            return
        }
        blockedLogged = false
        // The service then calls onServiceStarted, whose guard makes repeated requests harmless.
        ContextCompat.startForegroundService(context, Intent(context, ServerService::class.java))
    }

    /** Ask the Android service to stop. */
    fun requestStop() {
        // The stop goes through the service with a custom action, so teardown runs from the
        // service's own handling.
        context.startService(
            Intent(context, ServerService::class.java).setAction(ServerService.ACTION_STOP)
        )
    }

    /** Read device metrics once in the background. */
    fun refreshDevice() = scope.launch {
        // Same read as the polling loop, for callers that want fresh numbers before the next
        // 5-second tick; a failure keeps the old value.
        runCatching { _device.value = DeviceInfo.read(context) }
    }

    // --- Quick tunnels (one URL per port) ---

    /** Turn the public address for [port] on/off. The set of ports is stored in the settings,
     *  so it is restored when the server starts again. At most 4 ports at once. */
    fun setPublic(port: Int, on: Boolean) {
        val cur = settings.current.tunnelPorts
        // Set arithmetic makes repeats harmless. For example, with {3000, 8080}, turning on 5000
        // gives {3000, 5000, 8080}, and turning off a port not in the set leaves it unchanged.
        val next = if (on) cur + port else cur - port
        // The limit only blocks adding a new port when four are already public. Turning off a
        // port, or turning on one already in the set, always passes. With four stored,
        // setPublic(9000, true) returns here and saves nothing.
        if (on && port !in cur && cur.size >= TunnelManager.MAX_QUICK) {
            log.warn(LogTag.TUNNEL, "Maksimal 4 alamat publik sekaligus. Matikan salah satu dulu.")
            return
        }
        applyTunnelPorts(next)
        log.info(LogTag.TUNNEL, "Alamat publik untuk port $port${if (on) " dinyalakan" else " dimatikan"}")
    }

    private fun applyTunnelPorts(ports: Set<Int>) {
        // Settings are written first, so a stopped server picks the set up later in startTunnels.
        // When running, syncQuick aligns the live tunnels with the whole set on the IO dispatcher.
        settings.setTunnelPorts(ports)
        if (_running.value) scope.launch(Dispatchers.IO) { tunnel.syncQuick(ports) }
    }

    // --- Named tunnel (opsional — domain sendiri, butuh token) ---

    fun hasTunnelToken(): Boolean = secrets.has("tunnel_token")

    /** Save the fixed-domain tunnel token and switch to it. */
    fun saveTunnelToken(token: String) {
        // Stored under the same key that startTunnels and setNamedTunnel read. namedTunnel is set
        // to true so the tunnel is brought back on the next start.
        secrets.put("tunnel_token", token)
        settings.setNamedTunnel(true)
        log.info(LogTag.TUNNEL, "Token tunnel domain disimpan")
        if (_running.value) scope.launch(Dispatchers.IO) { tunnel.startNamed(token) }
    }

    fun setNamedTunnel(on: Boolean) {
        settings.setNamedTunnel(on)
        if (!_running.value) return
        scope.launch(Dispatchers.IO) {
            val token = secrets.get("tunnel_token")
            // Turning on without a saved token falls to stopNamed, so the named tunnel is only
            // started when a token exists.
            if (on && token != null) tunnel.startNamed(token) else tunnel.stopNamed()
        }
    }

    fun removeTunnelToken() {
        // Runs without checking the running flag, stopping the named tunnel before its token is
        // removed.
        tunnel.stopNamed()
        secrets.remove("tunnel_token")
        log.info(LogTag.TUNNEL, "Token tunnel domain dihapus")
    }

    // --- SFTP ---

    fun resetSftpPassword() {
        sftpAccount.reset()
        log.info(LogTag.SFTP, "Password SFTP diganti")
    }

    // --- Projects ---
    // Starting a project while the server is off marks it as wanted and starts the server;
    // wanted projects are started along with the server.

    fun startProject(p: ProjectEntity) = scope.launch {
        // When running, the project starts at once. Otherwise its wanted flag is saved first, so
        // runner.startWanted launches it once onServiceStarted runs. If the license blocks the
        // start, the project simply stays marked wanted.
        if (_running.value) {
            runner.start(p)
        } else {
            projects.setWantRunning(p.id, true)
            log.info(LogTag.PROJECT, "Menyalakan server untuk ${p.name}", p.logSource)
            requestStart()
        }
    }

    fun stopProject(p: ProjectEntity) = scope.launch { runner.stop(p) }

    fun restartProject(p: ProjectEntity) = scope.launch { runner.restart(p) }

    /** Save edits to a project and reload it. If the port changed and the old port had a
     *  public address, move that address to the new port. */
    fun updateProject(p: ProjectEntity) = scope.launch {
        // Read before the update, because it is the only source of the previous port.
        val old = projects.current(p.id)
        projects.update(p)
        runner.reload(p)
        val ports = settings.current.tunnelPorts
        val oldPort = old?.port
        // For example, if old port 3000 was public and the new port is 4000, the set {3000, 8080}
        // becomes {4000, 8080}. If the new port is null, listOfNotNull adds nothing and the
        // address is just dropped.
        if (oldPort != null && p.port != oldPort && oldPort in ports) {
            applyTunnelPorts((ports - oldPort) + listOfNotNull(p.port))
        }
        log.info(LogTag.PROJECT, "Pengaturan proyek disimpan", p.logSource)
    }

    /** Stop the projects that need Linux and uninstall the Linux environment. */
    fun uninstallLinux() {
        // Linux-based projects are stopped before the environment they run in is uninstalled.
        runner.stopLinuxProjects()
        linux.uninstall()
    }

    /** Delete a project; [deleteFiles] also deletes its files. */
    suspend fun deleteProject(p: ProjectEntity, deleteFiles: Boolean) {
        runner.remove(p)
        projects.delete(p, deleteFiles)
        // After the runner and repository let go of the project, its port is dropped from the
        // public set so no address stays on a port with no project.
        p.port?.let { port ->
            if (port in settings.current.tunnelPorts) applyTunnelPorts(settings.current.tunnelPorts - port)
        }
    }

    // --- Lifecycle (driven by ServerService) ---

    fun onServiceStarted() {
        // Makes repeated service-start callbacks no-ops, so parts are not started twice.
        if (_running.value) return
        _running.value = true
        _startedAt.value = System.currentTimeMillis()
        // Marks that the server should be running; only a user stop clears it, so a stop by
        // Android leaves it true.
        settings.setWasRunning(true)
        log.info(LogTag.SERVER, "Server dinyalakan")

        // Runs in sequence on the IO dispatcher: web, SFTP, tunnels, then wanted projects. A web
        // or SFTP failure is caught in its helper and does not block the later steps.
        startJob = scope.launch(Dispatchers.IO) {
            startWeb()
            startSftp()
            startTunnels()
            runner.startWanted()
        }
    }

    fun onServiceStopped(byUser: Boolean) {
        if (!_running.value) return
        // A start still bringing parts up ends first, so nothing it starts outlives the teardown.
        runBlocking { startJob?.cancelAndJoin() }
        tunnelJob?.cancel(); tunnelJob = null
        // Teardown order is watchdog, tunnels, projects, web, then SFTP, and each status flow is
        // set to STOPPED as its part stops.
        tunnel.stopAll()
        runner.stopAll()
        web.stop(); _web.value = RunStatus.STOPPED
        sftp.stop(); _sftp.value = RunStatus.STOPPED
        _running.value = false
        _startedAt.value = null
        if (byUser) settings.setWasRunning(false)
        log.info(LogTag.SERVER, if (byUser) "Server dihentikan" else "Server berhenti (layanan ditutup Android)")
    }

    /**
     * Periodic health tick: refreshes the license and the background update check when due,
     * and while the server is running restarts a dead web server or SFTP and retries failed
     * projects.
     */
    fun checkHealth() {
        // These two run on every tick, even while the server is stopped.
        license.refreshIfDue()
        update.checkInBackgroundIfDue()

        if (!_running.value) return
        // Restarts use the same helpers, so status passes through STARTING again and a repeated
        // failure is logged on every tick.
        if (!web.isRunning) { log.warn(LogTag.WEB, "Watchdog: web server mati, dinyalakan lagi"); startWeb() }
        if (!sftp.isRunning) { log.warn(LogTag.SFTP, "Watchdog: SFTP mati, dinyalakan lagi"); startSftp() }
        // Passes the five-minute RETRY_AFTER_MS to the runner's retry of failed projects.
        runner.retryFailed(RETRY_AFTER_MS)
    }

    private fun startTunnels() {
        val s = settings.current
        tunnel.syncQuick(s.tunnelPorts)   // bring back the per-port public addresses
        // The named tunnel needs both the stored flag and a saved token.
        if (s.namedTunnel) secrets.get("tunnel_token")?.let { tunnel.startNamed(it) }

        tunnelJob?.cancel()
        // One watchdog for all tunnels: checks every 10 s, and after 3 s when the
        // connectivity just changed.
        tunnelJob = scope.launch(Dispatchers.IO) {
            // Seeded from the current value, so the first pass counts as unchanged and waits the
            // full 10 s.
            var wasOnline = network.online.value
            while (true) {
                val online = network.online.value
                runCatching { tunnel.checkHealth(online, network.restoredAt) }
                // For example, going from offline to online makes changed true, so the next check
                // comes after 3 s. If it is still online then, the wait goes back to 10 s.
                // runCatching keeps a failed check from ending the loop.
                val changed = online != wasOnline
                wasOnline = online
                delay(if (changed) 3_000L else TUNNEL_CHECK_MS)
            }
        }
    }

    private fun startWeb() {
        // Runs on the caller's thread: the IO dispatcher from onServiceStarted, or whatever thread
        // calls checkHealth.
        _web.value = RunStatus.STARTING
        try {
            // Passed as a lambda so each request builds fresh JSON from current state.
            web.start({ statusJson() }, shellApi)
            _web.value = RunStatus.RUNNING
        } catch (e: Throwable) {
            _web.value = RunStatus.FAILED
            log.error(LogTag.WEB, "Web server gagal: ${e.message}")
        }
    }

    private fun startSftp() {
        _sftp.value = RunStatus.STARTING
        try {
            sftp.start()
            _sftp.value = RunStatus.RUNNING
        } catch (e: Throwable) {
            _sftp.value = RunStatus.FAILED
            log.error(LogTag.SFTP, "SFTP gagal: ${e.message}")
        }
    }

    /**
     * Return the current device / server-status snapshot as a JSON string,
     * served by the local web server.
     */
    internal fun statusJson(): String {
        val s  = _device.value
        val st = _startedAt.value
        // Whole seconds, for example a start 125,400 ms ago gives 125; it is 0 while stopped.
        val uptimeSec = if (st != null) (System.currentTimeMillis() - st) / 1000 else 0L
        // The JSON is built by hand, with numeric fields inserted unquoted.
        return buildString {
            append(
                "{" +
                "\"app\":\"ServerSaku\"," +
                "\"version\":\"${BuildConfig.VERSION_NAME}\"," +
                "\"uptimeSec\":${uptimeSec}," +
                "\"projectsRunning\":${runner.runningCount}," +
                "\"tunnelsConnected\":${tunnel.state.value.connectedCount}," +
                "\"batteryPct\":${s.batteryPct}," +
                "\"tempC\":${s.tempC}," +
                "\"ramUsedMb\":${s.ramUsedMb}," +
                "\"ramTotalMb\":${s.ramTotalMb}" +
                "}"
            )
        }
    }

    companion object {
        /**
         * TUNNEL_CHECK_MS is the steady tunnel-check period; RETRY_AFTER_MS is 300,000 ms and is
         * public for use outside this class.
         */
        private const val TUNNEL_CHECK_MS = 10_000L
        const val RETRY_AFTER_MS = 5 * 60_000L
    }
}
