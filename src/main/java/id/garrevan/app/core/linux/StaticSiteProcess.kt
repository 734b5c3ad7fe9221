/*
 * Serves a folder as a static website from an embedded Ktor CIO server inside the app process, so
 * pid is always null. start and stop are synchronized and keyed on `engine`. They publish status
 * through `info`, and failures through failedAt and the log. restart chains stop and start.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * Penyajian situs statis: server HTTP (Ktor CIO) di dalam proses aplikasi,
 * tanpa proses tambahan. Folder sumber diambil lewat [dir] setiap kali start.
 */
class StaticSiteProcess(
    override val name: String,
    private val port: Int,
    private val dir: () -> File,
    private val log: LogBus,
    private val source: String,
) : ProjectProcess {

    @Volatile private var engine: EmbeddedServer<*, *>? = null

    @Volatile
    override var failedAt: Long? = null
        private set

    private val _info = MutableStateFlow(ProcInfo())
    override val info: StateFlow<ProcInfo> = _info.asStateFlow()

    override val pid: Int? = null
    override val isAlive: Boolean get() = engine != null

    @Synchronized
    override fun start() {
        if (engine != null) return
        // The folder is resolved fresh on every start and created if missing, so a new location
        // takes effect on the next start.
        val root = dir()
        root.mkdirs()
        try {
            engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
                routing { staticFiles("/", root) }
            }.start(wait = false)
            failedAt = null
            _info.value = _info.value.copy(
                status = RunStatus.RUNNING,
                startedAt = System.currentTimeMillis(),
                pid = null,
            )
            log.info(
                LogTag.PROJECT,
                "Situs statis aktif di port $port (folder ${root.parentFile?.name}/${root.name})",
                source,
            )
        } catch (e: Exception) {
            // Clearing engine after a failed bind, for example on a busy port, lets a later start
            // retry instead of returning early.
            engine = null
            failedAt = System.currentTimeMillis()
            _info.value = _info.value.copy(status = RunStatus.FAILED)
            log.error(
                LogTag.PROJECT,
                "Situs statis gagal di port $port: ${e.message}. Port mungkin dipakai proyek lain.",
                source,
            )
        }
    }

    @Synchronized
    override fun stop() {
        // Allows a 200 ms grace period and a 1000 ms overall timeout. Without an engine, it still
        // resets state to STOPPED.
        engine?.stop(200, 1000)
        engine = null
        failedAt = null
        _info.value = _info.value.copy(status = RunStatus.STOPPED, startedAt = null)
    }

    override fun restart() {
        log.info(LogTag.PROJECT, "Restart $name", source)
        stop()
        // The counter rises between stop and start, even if the new start ends in FAILED.
        _info.value = _info.value.copy(restarts = _info.value.restarts + 1)
        start()
    }
}
