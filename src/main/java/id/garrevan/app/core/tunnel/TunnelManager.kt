/*
 * Runs cloudflared child processes that publish local ports: up to MAX_QUICK quick tunnels keyed
 * by port, plus one token-based named tunnel. Each process is wrapped in a Slot that holds its
 * ManagedProcess and connection bookkeeping. Output lines are scanned in onLine callbacks for
 * connection indexes, public URLs, routes and token errors, and the results are folded into the
 * single TunnelState flow through setQuick and setNamed. checkHealth is meant to be called
 * repeatedly with the network status; it restarts tunnels that stay unconnected for STALE_MS and
 * retries failed ones.
 */
package id.garrevan.app.core.tunnel

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.Bins
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.linux.ManagedProcess
import id.garrevan.app.core.linux.RunStatus
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Cloudflare Tunnel mengekspos layanan lokal ke internet. Dua mode:
 *  - Cepat (Quick Tunnel): URL *.trycloudflare.com acak, tanpa token.
 *  - Domain (Named Tunnel): tunnel lewat token Cloudflare.
 */
@Singleton
class TunnelManager @Inject constructor(
    private val paths: AppPaths,
    private val bins: Bins,
    private val log: LogBus,
    private val scope: CoroutineScope,
) {
    /**
     * Every change goes through update with copied maps and objects, so collectors always see a
     * whole snapshot even when callbacks from several processes run at once.
     */
    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    /**
     * Both timestamps start at creation, so a freshly started process counts as disconnected from
     * its launch and checkHealth gives it STALE_MS to register a connection.
     */
    private class Slot(val process: ManagedProcess) {
        // Holds the connection indexes cloudflared reported as registered and not yet dropped; an
        // empty set means the tunnel has no working connection.
        val conns: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
        @Volatile var disconnectedSince: Long? = System.currentTimeMillis()
        @Volatile var lastRestart: Long = System.currentTimeMillis()
    }

    private val quick = ConcurrentHashMap<Int, Slot>()
    @Volatile private var named: Slot? = null
    /**
     * Last network status passed to checkHealth; the callbacks read it to choose between OFFLINE
     * and RECONNECTING.
     */
    @Volatile private var online = true

    val runningCount: Int get() = quick.size + if (named != null) 1 else 0

    /**
     * Synchronized so that two overlapping calls cannot both start the same port or go past the
     * limit.
     */
    @Synchronized
    fun syncQuick(ports: Set<Int>) {
        // Stops removed ports first, so their freed places can go to new ports in the next step.
        // Example: running {8080}, ports {8080, 3000, 3001, 3002, 3003}: nothing stops, 4 - 1 = 3
        // new ports start, one is left out and the warning below is logged.
        quick.keys.filter { it !in ports }.forEach { stopQuick(it) }
        (ports - quick.keys).take((MAX_QUICK - quick.size).coerceAtLeast(0)).forEach { startQuick(it) }
        if (ports.size > MAX_QUICK) {
            log.warn(LogTag.TUNNEL, "Maksimal $MAX_QUICK Quick Tunnel sekaligus agar RAM HP cukup")
        }
    }

    private fun startQuick(port: Int) {
        val home = paths.dir("cloudflared")
        // The entry is published before the process exists so the UI shows the port right away,
        // with no URL yet.
        _state.update { s -> s.copy(quick = s.quick + (port to QuickTunnel(port))) }
        // The callbacks below read slot; it is assigned before process.start(), and that order
        // must be kept.
        lateinit var slot: Slot
        val process = ManagedProcess(
            name = "Tunnel :$port",
            tag = LogTag.TUNNEL,
            log = log,
            scope = scope,
            autoRestart = true,
            command = {
                listOf(
                    bins.cloudflared.absolutePath, "tunnel", "--no-autoupdate",
                    "--url", "http://127.0.0.1:$port",
                )
            },
            environment = {
                mapOf("HOME" to home.absolutePath, "TMPDIR" to paths.cache.absolutePath)
            },
            workDir = home,
            onLine = { line ->
                val url = urlRegex.find(line)?.value?.takeIf { !it.startsWith("https://api.") }
                if (url != null) {
                    // Only a changed URL is stored and logged, so cloudflared repeating the same
                    // address does not flood the log.
                    val current = _state.value.quick[port]
                    if (current?.url != url) {
                        setQuick(port) { it.copy(url = url) }
                        log.info(LogTag.TUNNEL, "Alamat publik :$port → $url")
                    }
                }
                trackConnections(slot, line) { n ->
                    setQuick(port) { it.copy(connections = n, phase = phaseFor(n, slot)) }
                }
            },
            onExit = {
                slot.conns.clear(); slot.disconnectedSince = System.currentTimeMillis()
                setQuick(port) {
                    // A quick tunnel gets a new random URL on each run, so the old one is cleared
                    // when the process exits.
                    it.copy(url = null, connections = 0,
                        phase = if (online) TunnelPhase.RECONNECTING else TunnelPhase.OFFLINE)
                }
            },
        )
        slot = Slot(process)
        quick[port] = slot
        process.start()
    }

    private fun stopQuick(port: Int) {
        quick.remove(port)?.process?.stop()
        _state.update { s -> s.copy(quick = s.quick - port) }
    }

    /**
     * Does nothing while the port has no entry in the state, so output or an exit that arrives
     * after stopQuick cannot bring it back.
     */
    private inline fun setQuick(port: Int, f: (QuickTunnel) -> QuickTunnel) = _state.update { s ->
        val cur = s.quick[port] ?: return@update s
        s.copy(quick = s.quick + (port to f(cur)))
    }

    // --- Named Tunnel -------------------------------------------------------------------

    fun startNamed(token: String) {
        // Only one named tunnel is kept; calling this again replaces the running one and its
        // state.
        stopNamed()
        val home = paths.dir("cloudflared")
        _state.update { it.copy(named = NamedTunnel()) }
        lateinit var slot: Slot
        val process = ManagedProcess(
            name = "Tunnel domain",
            tag = LogTag.TUNNEL,
            log = log,
            scope = scope,
            autoRestart = true,
            command = {
                // Token diberikan lewat env TUNNEL_TOKEN, bukan argv.
                listOf(bins.cloudflared.absolutePath, "tunnel", "--no-autoupdate", "run")
            },
            environment = {
                mapOf(
                    "HOME" to home.absolutePath,
                    "TMPDIR" to paths.cache.absolutePath,
                    "TUNNEL_TOKEN" to token,
                )
            },
            workDir = home,
            onLine = { line ->
                trackConnections(slot, line) { n ->
                    setNamed { it.copy(connections = n, phase = phaseFor(n, slot), error = null) }
                }
                if (line.contains("Updated to new configuration")) {
                    // The routes come from the configuration cloudflared prints on this line; an
                    // empty list means no public hostname is set.
                    val routes = parseRoutes(line)
                    setNamed { it.copy(routes = routes) }
                    log.info(
                        LogTag.TUNNEL,
                        if (routes.isEmpty()) "Tunnel domain belum punya Public Hostname"
                        else "Rute domain: " + routes.joinToString { "${it.hostname} → ${it.service}" },
                    )
                }
                val low = line.lowercase()
                if (("token" in low && ("not valid" in low || "invalid" in low)) ||
                    "unauthorized" in low) {
                    // The error stays set until the next connection change clears it through the
                    // trackConnections callback above.
                    setNamed { it.copy(error = "Token ditolak Cloudflare. Salin ulang token dari dashboard.") }
                }
            },
            onExit = {
                slot.conns.clear(); slot.disconnectedSince = System.currentTimeMillis()
                setNamed {
                    // Routes and error stay in place after an exit; only the connection count and
                    // phase are reset.
                    it.copy(connections = 0,
                        phase = if (online) TunnelPhase.RECONNECTING else TunnelPhase.OFFLINE)
                }
            },
        )
        slot = Slot(process)
        named = slot
        process.start()
    }

    fun stopNamed() {
        named?.process?.stop(); named = null
        _state.update { it.copy(named = null) }
    }

    /**
     * Does nothing while no named tunnel is in the state, so output that arrives after stopNamed
     * cannot bring it back.
     */
    private inline fun setNamed(f: (NamedTunnel) -> NamedTunnel) = _state.update { s ->
        val cur = s.named ?: return@update s
        s.copy(named = f(cur))
    }

    fun stopAll() {
        quick.keys.toList().forEach { stopQuick(it) }
        stopNamed()
        // Resets the whole state after the processes are stopped, so nothing left over from
        // earlier updates stays visible.
        _state.value = TunnelState()
    }

    // --- Kesehatan ------------------------------------------------------------------------

    /** Deteksi tunnel yang macet lalu mulai ulang. */
    fun checkHealth(isOnline: Boolean, networkRestoredAt: Long) {
        // The old value matters below: coming back online gives every idle tunnel a fresh waiting
        // window instead of an immediate restart.
        val wasOnline = online
        online = isOnline
        val now = System.currentTimeMillis()
        val slots = quick.map { (port, s) -> "Tunnel :$port" to s } +
            listOfNotNull(named?.let { "Tunnel domain" to it })
        for ((name, slot) in slots) {
            val st = slot.process.info.value.status
            // While offline, tunnels are only marked and never restarted, because no connection
            // could succeed anyway.
            if (!isOnline) { markOffline(slot); continue }
            if (st == RunStatus.FAILED) {
                // Dicoba lagi setelah 2 menit sejak gagal, atau segera bila
                // jaringan pulih setelah kegagalan.
                val failedAt = slot.process.failedAt ?: now
                // The phase stays FAILED while the failure is under 2 minutes old and the network
                // has not come back since it. With no failedAt, failedAt is now, so the tunnel
                // just stays FAILED.
                val waiting = now - failedAt < RETRY_FAILED_MS &&
                    networkRestoredAt <= failedAt
                if (waiting) updatePhase(slot, TunnelPhase.FAILED)
                else {
                    log.info(LogTag.TUNNEL, "$name dicoba lagi")
                    slot.lastRestart = now
                    slot.process.start()
                }
                continue
            }
            // A tunnel with at least one registered connection counts as healthy.
            if (slot.conns.isNotEmpty()) continue
            // The wait is counted from the latest of the disconnect time, the last restart and,
            // right after coming back online, now. Example: disconnected 40 s ago, restarted 90 s
            // ago, already online: gap is 40 s, which is at least STALE_MS, so it restarts.
            val since = max(slot.disconnectedSince ?: now,
                max(slot.lastRestart, if (wasOnline) 0L else now))
            val gap = now - since
            if (gap >= STALE_MS) {
                log.warn(LogTag.TUNNEL, "$name belum tersambung ${gap / 1000} detik, dimulai ulang")
                slot.lastRestart = now
                slot.process.restart()
            } else if (!wasOnline) {
                // Just back online: the disconnect clock starts over, so each tunnel gets a full
                // STALE_MS before a restart.
                slot.disconnectedSince = now
                updatePhase(slot, TunnelPhase.RECONNECTING)
            }
        }
    }

    private fun markOffline(s: Slot) = updatePhase(s, TunnelPhase.OFFLINE)

    /**
     * Only changes a tunnel with zero connections, so a connected tunnel is never shown as offline
     * or reconnecting. Each slot is matched by identity against the named slot and the quick
     * entries.
     */
    private fun updatePhase(s: Slot, phase: TunnelPhase) {
        if (s === named) setNamed {
            if (it.phase != phase && it.connections == 0) it.copy(phase = phase) else it
        }
        quick.entries.find { it.value === s }?.key?.let { port ->
            setQuick(port) {
                if (it.phase != phase && it.connections == 0) it.copy(phase = phase) else it
            }
        }
    }

    // --- Diagnosis log ----------------------------------------------------------------------

    private fun trackConnections(s: Slot, line: String, onChange: (Int) -> Unit) {
        // connIndex tells which connection a line is about; without it, registration and loss
        // cannot be linked to one connection.
        val id = connRegex.find(line)?.groupValues?.get(1)?.toIntOrNull()
        val before = s.conns.size
        when {
            line.contains("Registered tunnel connection") ->
                if (id != null) s.conns.add(id) else s.conns.add(s.conns.size)
            line.contains("Unregistered tunnel connection") ||
            line.contains("Connection terminated") ||
            line.contains("Serve tunnel error") ||
            line.contains("failed to serve tunnel connection") -> {
                // Example: conns {0, 1} and an unregistered line with connIndex=1 leaves {0}, so
                // onChange(1) is called.
                if (id != null) s.conns.remove(id)
                // Tanpa ID, anggap semua koneksi putus.
                else s.conns.clear()
            }
            else -> return
        }
        val now = s.conns.size
        // The disconnect time is set only when the last connection drops, not on every line while
        // the count is already zero.
        if (now == 0 && before > 0) s.disconnectedSince = System.currentTimeMillis()
        if (now > 0) s.disconnectedSince = null
        // Laporkan bila jumlah berubah atau masih ada koneksi.
        if (now != before || now > 0) onChange(now)
    }

    /**
     * The checks run in order: any connection wins over offline, and offline wins over a failed
     * process.
     */
    private fun phaseFor(n: Int, s: Slot) = when {
        n > 0 -> TunnelPhase.CONNECTED
        !online -> TunnelPhase.OFFLINE
        s.process.info.value.status == RunStatus.FAILED -> TunnelPhase.FAILED
        else -> TunnelPhase.RECONNECTING
    }

    /** cloudflared mencetak konfigurasi ingress sebagai string JSON ter-escape. */
    private fun parseRoutes(line: String): List<TunnelRoute> {
        val unescaped = line.replace("\\\"", "\"").replace("\\\\", "\\")
        val ingress = unescaped.substringAfter("\"ingress\":[", "")
            .substringBefore("],\"warp-routing\"")
        val result = mutableListOf<TunnelRoute>()
        Regex("\"hostname\":\"([^\"]+)\"").findAll(ingress).forEach { m ->
            val rest = ingress.substring(m.range.last)
            Regex("\"service\":\"([^\"]+)\"").find(rest)?.let {
                result += TunnelRoute(m.groupValues[1], it.groupValues[1])
            }
        }
        return result
    }

    companion object {
        const val MAX_QUICK = 4
        /**
         * Both limits are public so other code can show or apply the same values.
         */
        const val STALE_MS = 30_000L
        private const val RETRY_FAILED_MS = 2 * 60_000L
        private val urlRegex = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")
        private val connRegex = Regex("connIndex=(\\d+)")

        /** Token Named Tunnel: base64 JSON berawalan eyJ yang memuat kunci "t" dan "s". */
        fun extractToken(text: String): String? {
            // Picks the token out of pasted text, so any text around it is ignored.
            val t = text.trim()
            val candidate = Regex("eyJ[A-Za-z0-9_\\-+/=]{40,}").find(t)?.value ?: return null
            val json = runCatching {
                String(Base64.getDecoder().decode(
                    candidate.replace('-', '+').replace('_', '/').let {
                        // Converts URL-safe characters and pads to a multiple of 4, for example a
                        // 42-character candidate gets two "=" signs. Any decode error is caught
                        // and gives null.
                        it + "=".repeat((4 - it.length % 4) % 4)
                    }
                ))
            }.getOrNull() ?: return null
            // The decoded text is only checked for the two keys; the original undecoded candidate
            // is what gets returned.
            return candidate.takeIf { "\"t\"" in json && "\"s\"" in json }
        }
    }
}
