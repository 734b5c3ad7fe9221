/*
 * Keeps one process object per project id, built on first use and reused by start, stop, restart,
 * reload and the watchdog retry. Static projects get a folder-serving process. Other projects get
 * a managed process whose proot command and environment are rebuilt on every start from the stored
 * project, behind a shell script that prepares the runtime first. Project log lines reach
 * writeToFile through the LogBus sink and are appended by one background thread, and the tail of
 * that file is replayed into the bus when the process object is first built. A background loop
 * publishes per-project RAM every five seconds, and the stop paths also sweep leftover in-distro
 * processes tagged with the marker variable.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogLevel
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.data.db.Runtime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mengelola siklus hidup proses proyek: menyalakan, menghentikan, memantau RAM,
 * dan mencatat keluarannya ke berkas.
 */
@Singleton
class ProjectRunner @Inject constructor(
    private val repo: ProjectRepository,
    private val linux: LinuxManager,
    private val log: LogBus,
    private val scope: CoroutineScope,
) {
    /**
     * Keyed by project id. Only process() adds entries, and only remove() and reload() take them
     * out, so stop() leaves the object here for reuse.
     */
    private val procs = ConcurrentHashMap<Long, ProjectProcess>()

    /** Satu utas latar untuk menulis log proyek ke berkas. */
    private val fileWriter = Executors.newSingleThreadExecutor { r ->
        Thread(r, "project-log").apply { isDaemon = true }
    }

    /**
     * Maps project id to resident memory in kB, holding only projects with a pid and a nonzero
     * sum. The whole map is replaced on each tick.
     */
    private val _ramKb = MutableStateFlow<Map<Long, Long>>(emptyMap())
    val ramKb: StateFlow<Map<Long, Long>> = _ramKb.asStateFlow()

    init {
        // Every line the bus emits from here on is offered to writeToFile, which ignores lines
        // whose source is not p followed by a number.
        log.addSink(::writeToFile)
        // Perbarui pemakaian RAM tiap 5 detik.
        scope.launch(Dispatchers.IO) {
            // The loop runs for the life of scope and takes its first sample immediately.
            // runCatching stops one failed sample from ending the loop.
            while (true) {
                runCatching { updateRam() }
                delay(5000)
            }
        }
    }

    /**
     * Holds the last hint time per projectId:cause key, for the one-minute throttle in hint().
     */
    private val lastHint = ConcurrentHashMap<String, Long>()

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own. The 19-character pattern
     * is the prefix that restoreHistory cuts back out of the file.
     */
    private val fmt = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }

    /**
     * Returns the cached object, or restores history and builds a new one.
     */
    fun process(p: ProjectEntity): ProjectProcess {
        procs[p.id]?.let { return it }
        // Muat riwayat sebelum proses dibuat, agar baris pertama sesi ini tampil
        // setelah riwayatnya, bukan sebelumnya.
        restoreHistory(p)
        // The port falls back to 8081 when unset. The folder is resolved at use time from the
        // stored project, or from the passed entity if the stored one is gone.
        val created = if (p.type == ProjectType.STATIC) {
            // Proyek statis cukup menyajikan folder, tanpa distro.
            StaticSiteProcess(
                name = p.name,
                port = p.port ?: 8081,
                dir = { repo.current(p.id)?.let { repo.appDir(it) } ?: repo.appDir(p) },
                log = log,
                source = p.logSource,
            )
        } else ManagedProcess(
            name = p.name,
            tag = LogTag.PROJECT,
            log = log,
            scope = scope,
            source = p.logSource,
            // Perintah dibaca ulang tiap kali proyek dinyalakan, jadi token yang sudah
            // diganti atau cara jalan yang sudah diubah langsung berlaku tanpa pasang ulang.
            command = { command(p.id) },
            environment = { linux.prootEnv() },
            onLine = { line ->
                // Baris "[saku] ... terpasang" menandai paket baru: muat ulang daftar versi.
                if (line.startsWith("[saku] ") && line.endsWith(" terpasang")) {
                    // Every output line passes through here before hint(), so a line shaped like
                    // "[saku] X terpasang" triggers the version refresh.
                    linux.refreshVersionsLater()
                }
                hint(p.id, line)
            },
            // Tiap keluar, bunuh sisa proses proyek di dalam distro.
            onExit = { killStray(p.id) },
        )
        // If another caller stored an object first, putIfAbsent returns that one, so all callers
        // share a single object per id.
        return procs.putIfAbsent(p.id, created) ?: created
    }

    /** Perintah proot penuh untuk dinyalakan sekarang; dipanggil tiap mulai/mulai ulang. */
    private fun command(projectId: Long): List<String> {
        // Reads the stored project rather than the entity captured in process(), so edited env,
        // start command or runtime apply on the next start. It throws IllegalStateException if the
        // project was deleted.
        val p = repo.current(projectId)
            ?: error("proyek sudah dihapus")
        // Every process started from this command inherits SAKU_PROJECT set to the id, which is
        // the pair killStray searches for.
        return linux.prootCommand(
            script = script(p),
            envPairs = repo.envFor(p) + (MARKER to projectId.toString()),
            cwd = repo.appPath(p),
        )
    }

    /**
     * Bunuh setiap proses di dalam distro yang bertanda milik proyek ini
     * (variabel lingkungan SAKU_PROJECT), lalu kembalikan jumlahnya.
     */
    fun killStray(projectId: Long): Int {
        // Returns 0 without logging when nothing matches, so calling it after every exit or stop
        // stays quiet in the normal case.
        val strays = ProcStats.findByEnv("$MARKER=$projectId")
        if (strays.isEmpty()) return 0
        val p = repo.current(projectId)
        // Still works for a deleted project: the name falls back to a generic word and the log
        // source to null.
        val name = p?.name ?: "proyek"
        log.warn(LogTag.PROJECT, "Menghentikan ${strays.size} proses lama $name yang masih berjalan", p?.logSource)
        ProcStats.terminate(strays)
        return strays.size
    }

    /** Beri petunjuk untuk galat Telegram yang dikenali di keluaran proyek. */
    private fun hint(projectId: Long, line: String) {
        // Checks are plain substring tests in this order, so a line matching both cases counts as
        // the 409 case. Any other line returns without touching lastHint.
        val (cause, message) = when {
            line.contains("409") && (line.contains("Conflict") || line.contains("getUpdates")) ->
                "409" to "Telegram: token ini sedang dipakai proses bot lain (PC, VPS, hosting lain, atau sesi lama). Satu token hanya boleh satu bot yang berjalan. Matikan yang lain, lalu Restart."
            line.contains("401") && line.contains("Unauthorized") ->
                "401" to "Telegram menolak token (401): salah ketik atau sudah di-revoke. Bila token sudah diganti, perbarui juga di kartu Token bot: token di aplikasi menimpa BOT_TOKEN di .env."
            else -> return
        }
        // Sekali per menit per sebab, agar saran yang sama tak menumpuk di log.
        val now = System.currentTimeMillis()
        // The key pairs project and cause, so 409 and 401 hints for one project are throttled
        // separately. A missing entry counts as 0, so the first hint always passes. Example: hints
        // at 0 s and 30 s, and the second is dropped; at 61 s one is logged again.
        val key = "$projectId:$cause"
        if (now - (lastHint[key] ?: 0L) < 60_000) return
        lastHint[key] = now
        // The source p<id> is the form writeToFile parses, so hints also land in the project's log
        // file.
        log.warn(LogTag.PROJECT, message, "p$projectId")
    }

    /**
     * Every type except STATIC runs inside the distro. This gates start, startWanted and
     * stopLinuxProjects.
     */
    fun needsLinux(p: ProjectEntity) = p.type != ProjectType.STATIC

    /**
     * Nyalakan proyek. Proyek non-statis perlu Linux mini terpasang,
     * proyek statis cukup folder yang berisi berkas.
     */
    suspend fun start(p: ProjectEntity) {
        // The wish to run is saved even when the method returns early for missing Linux, so
        // startWanted can start the project once Linux is installed.
        repo.setWantRunning(p.id, true)
        if (needsLinux(p) && !linux.isInstalled()) {
            log.warn(LogTag.PROJECT, "Pasang Linux mini dulu (Lainnya → Linux mini)", p.logSource)
            return
        }
        repo.envWarning(p)?.let { log.warn(LogTag.PROJECT, it, p.logSource) }
        // On first creation process(p) reads the log file, so both calls run on the IO dispatcher.
        withContext(Dispatchers.IO) { process(p).start() }
    }

    suspend fun stop(p: ProjectEntity) {
        // The wish is cleared first so that startWanted and retryFailed do not bring the project
        // back.
        repo.setWantRunning(p.id, false)
        withContext(Dispatchers.IO) {
            // The object stays in procs, so a later start reuses it.
            procs[p.id]?.stop()
            // Sapu sisa proses sekalipun proyeknya tak ada di `procs`.
            killStray(p.id)
        }
    }

    /**
     * Unlike start, this neither records wantRunning nor checks that Linux is installed.
     */
    suspend fun restart(p: ProjectEntity) = withContext(Dispatchers.IO) {
        // Tak perlu baca ulang .env di sini: setiap mulai memang membacanya.
        process(p).restart()
    }

    /**
     * Lepas proses proyek dari daftar, matikan, dan sapu sisa prosesnya di dalam
     * distro. Mengembalikan jumlah proses yang disapu.
     */
    suspend fun remove(p: ProjectEntity): Int = withContext(Dispatchers.IO) {
        // The entry is removed before stopping, so a concurrent process() call builds a fresh
        // object. The result is killStray's count.
        procs.remove(p.id)?.stop()
        killStray(p.id)
    }

    /**
     * Buat ulang proses proyek agar pengaturan terbarunya terpakai; bila sebelumnya
     * sedang hidup, nyalakan lagi.
     */
    suspend fun reload(p: ProjectEntity) = withContext(Dispatchers.IO) {
        // Does nothing for a project that has no object yet, since the next process() call builds
        // one from current settings anyway.
        val old = procs.remove(p.id) ?: return@withContext
        // isAlive is read before stop(), because afterwards the running state can no longer be
        // told.
        val wasRunning = old.isAlive
        old.stop()
        // The new object is built from the entity passed in, so callers must pass the updated
        // project.
        if (wasRunning) process(p).start()
    }

    /** Nyalakan semua proyek yang ditandai ingin berjalan. */
    suspend fun startWanted() {
        // Projects still waiting for Linux are only counted and reported here, not started.
        val projects = repo.all().filter { it.wantRunning }
        if (projects.isEmpty()) return
        // isInstalled is checked once per non-static project inside partition.
        val (ready, waiting) = projects.partition { !needsLinux(it) || linux.isInstalled() }
        if (waiting.isNotEmpty()) {
            log.warn(LogTag.PROJECT, "${waiting.size} proyek menunggu Linux mini dipasang")
        }
        if (ready.isEmpty()) return
        log.info(LogTag.PROJECT, "Menyalakan lagi ${ready.size} proyek")
        withContext(Dispatchers.IO) {
            for (p in ready) {
                process(p).start()
            }
        }
    }

    /**
     * Hentikan lapisan Linux saja: semua proyek non-statis. Proyek statis tak terkait
     * distro dan tetap menyajikan berkasnya.
     */
    fun stopLinuxProjects() {
        // Uses the stored project list rather than procs, so projects with no object in this
        // session are still swept.
        val linuxProjects = repo.projects.value.filter { needsLinux(it) }
        val linuxProcs = linuxProjects.mapNotNull { procs[it.id] }
        stopInParallel(linuxProcs)
        // Sapu sisa proses per proyek di dalam distro.
        for (p in linuxProjects) runCatching { killStray(p.id) }
    }

    /**
     * Nyalakan lagi proyek yang ingin berjalan tetapi prosesnya gagal setidaknya
     * [afterMs] milidetik yang lalu.
     */
    fun retryFailed(afterMs: Long) {
        // Only objects already in procs are considered: those with a failedAt time whose project
        // still wants to run. Example: with afterMs 30000 and a failure at t, the project is
        // retried on any call at or after t+30000. start() runs on the caller's thread.
        val now = System.currentTimeMillis()
        val wanted = repo.projects.value.filter { it.wantRunning }.associateBy { it.id }
        for ((id, pp) in procs) {
            val failedAt = pp.failedAt ?: continue
            val p = wanted[id] ?: continue
            if (now - failedAt < afterMs) continue
            log.info(LogTag.PROJECT, "Watchdog mencoba menyalakan lagi ${p.name}", p.logSource)
            pp.start()
        }
    }

    /**
     * Matikan semua proses dan bunuh sisa prosesnya di dalam distro. Tiap
     * `ProjectProcess.stop()` memblokir, jadi dijalankan sejajar dengan batas
     * tunggu 10 detik per utas.
     */
    fun stopAll() {
        // Stops every object in procs, including static ones, before the per-project sweep.
        stopInParallel(procs.values.toList())
        // Sapu juga per proyek dari daftar tersimpan, termasuk yang tak ada di `procs`.
        for (p in repo.projects.value) runCatching { killStray(p.id) }
    }

    private fun stopInParallel(list: List<ProjectProcess>) {
        // Each stop gets its own thread, so N blocking stops take about as long as the slowest
        // one.
        val threads = list.map { pp -> Thread({ runCatching { pp.stop() } }, "stop-${pp.name}").also { it.start() } }
        // Joins run one after another with up to 10 s each. The method returns even if some stop
        // thread is still running.
        threads.forEach { it.join(10_000) }
    }

    /** Berapa proyek yang sedang benar-benar berjalan. */
    val runningCount: Int
        get() = procs.values.count { it.isAlive }

    /**
     * Petakan tiap proyek yang sedang jalan ke konsumsi RAM pohon prosesnya
     * (kB). Turut menghapus entri milik proyek yang sudah berhenti.
     */
    private fun updateRam() {
        // Only processes that report a pid are sampled. rssOfTrees receives the root pids, and its
        // sums are looked up by root pid.
        val pids = procs.mapNotNull { (id, pp) -> pp.pid?.let { id to it } }.toMap()
        if (pids.isEmpty()) {
            // Skips the write when the map is already empty.
            if (_ramKb.value.isNotEmpty()) _ramKb.value = emptyMap()
            return
        }
        val sums = ProcStats.rssOfTrees(pids.values)
        // A root pid missing from the result becomes 0 and is then filtered out, so a process that
        // has just exited drops out of the map.
        val out = pids.mapValues { (_, rootPid) -> sums[rootPid] ?: 0L }
        _ramKb.value = out.filterValues { it > 0 }
    }

    /**
     * Tuliskan satu baris log proyek ke berkas catatannya, diawali waktu dan
     * huruf tingkatnya. Berkas yang melebihi [MAX_LOG_BYTES] diputar ke `.1`.
     */
    internal fun writeToFile(line: LogLine) {
        // Example: source p12 maps to project 12. A null source or one that is not a number
        // returns at once.
        val id = line.source?.removePrefix("p")?.toLongOrNull() ?: return
        // Proyek baru mungkin belum tersimpan saat baris pertamanya tiba:
        // coba baca lagi beberapa kali.
        fileWriter.execute {
            // Runs on the single project-log thread, so appends and rotations for all projects
            // happen one at a time, in order. Up to five waits of 200 ms, about one second, give a
            // new project time to be stored. After that the line is dropped.
            var p = repo.current(id)
            var tries = 0
            while (p == null && tries++ < 5) {
                Thread.sleep(200)
                p = repo.current(id)
            }
            val project = p ?: return@execute
            // An I/O failure drops only this line.
            runCatching {
                val f = repo.logFile(project)
                f.parentFile?.mkdirs()
                // Rotation is checked before appending, so a file can pass MAX_LOG_BYTES by one
                // line. The old .1 is deleted first, so only one older file is kept.
                if (f.length() > MAX_LOG_BYTES) {
                    val keep = File(f.path + ".1")
                    keep.delete()
                    f.renameTo(keep)
                }
                val tag = when (line.level) {
                    LogLevel.ERROR -> "E"
                    LogLevel.WARN -> "W"
                    LogLevel.INFO -> "I"
                }
                // The layout is a 19-character timestamp, a space, a one-letter level, a space,
                // then the text. restoreHistory relies on the level at index 20 and the text from
                // index 22.
                f.appendText("${fmt.get().format(Date(line.time))} $tag ${line.text}\n")
            }
        }
    }

    /**
     * Susun ulang riwayat layar dari berkas, sekali, sebelum proses dibuat. Hanya
     * baris yang lebih lama dari baris pertama di layar agar tak tampil dua kali,
     * dan hanya 300 baris terakhir dari ekor berkas.
     */
    private fun restoreHistory(p: ProjectEntity) {
        // Any failure, such as an unreadable file, just leaves the screen without history.
        runCatching {
            val f = repo.logFile(p)
            if (!f.isFile) return@runCatching
            // Takes the time of the earliest line the bus already holds for this source. If there
            // is none, Long.MAX_VALUE lets every row through.
            val first = log.lines.value.firstOrNull { it.source == p.logSource }?.time ?: Long.MAX_VALUE
            val rows = tail(f, 300).mapNotNull { raw ->
                if (raw.length < 22) return@mapNotNull null
                val time = runCatching { fmt.get().parse(raw.substring(0, 19))!!.time }.getOrNull() ?: return@mapNotNull null
                // Any letter other than E or W, including I, becomes INFO.
                val level = when (raw[20]) {
                    'E' -> LogLevel.ERROR
                    'W' -> LogLevel.WARN
                    else -> LogLevel.INFO
                }
                // Example: if the bus holds a line at 10:00:05.300, a file row stamped 10:00:04
                // passes and one stamped 10:00:06 is dropped.
                Triple(time, level, raw.substring(22))
            }.filter { it.first < first }
            // Nothing is restored when no row survives the filter.
            if (rows.isNotEmpty()) log.restore(LogTag.PROJECT, p.logSource, rows)
        }
    }

    /** Baca hanya ekor berkas (64 KB terakhir), bukan seluruhnya. */
    private fun tail(f: File, n: Int): List<String> {
        val chunk = 64 * 1024L
        // Example: a 200 KB file gives an offset of 200 KB minus 64 KB, so only the last 64 KB is
        // read. A 10 KB file gives offset 0 and is read whole.
        val offset = (f.length() - chunk).coerceAtLeast(0)
        // The read can start in the middle of a line or of a multi-byte character. That damage
        // only reaches the first line, which is dropped below when offset is above zero.
        val data = f.inputStream().use { it.skip(offset); it.readBytes() }.toString(Charsets.UTF_8)
        val lines = data.lines().filter { it.isNotEmpty() }
        // Baris pertama kemungkinan potongan dari tengah: buang.
        return (if (offset > 0) lines.drop(1) else lines).takeLast(n)
    }

    companion object {
        /**
         * The name of the environment variable stamped on every project process by command() and
         * searched for by killStray.
         */
        const val MARKER = "SAKU_PROJECT"
        /**
         * A file larger than 1 MiB is rotated to .1 before the next append.
         */
        private const val MAX_LOG_BYTES = 1_048_576L

        /** Persiapan Node: `npm install` bila package.json berubah sejak pemasangan terakhir. */
        private val NODE_PREP = """
            if [ -f package.json ] && { [ ! -d node_modules ] || ! cmp -s package.json node_modules/.saku-package.json; }; then
              echo "[saku] npm install (pertama kali bisa beberapa menit)..."
              npm install --no-audit --no-fund --loglevel=error
              mkdir -p node_modules
              cp package.json node_modules/.saku-package.json
            fi
        """.trimIndent()

        // `--system-site-packages` agar paket sistem tetap terlihat di venv.
        // pip install diulang hanya bila requirements.txt berubah sejak
        // pemasangan terakhir.
        private fun pythonPrep(venv: String) = """
            V="$venv"
            if [ ! -x "${'$'}V/bin/python" ]; then
              echo "[saku] Membuat virtualenv di shared/venv..."
              python3 -m venv --system-site-packages "${'$'}V" 2>/dev/null || python3 -m venv --without-pip --system-site-packages "${'$'}V"
            fi
            . "${'$'}V/bin/activate"
            if [ -f requirements.txt ] && ! cmp -s requirements.txt "${'$'}V/.saku-requirements.txt"; then
              echo "[saku] pip install -r requirements.txt (pertama kali bisa beberapa menit)..."
              python -m pip install -q -r requirements.txt
              cp requirements.txt "${'$'}V/.saku-requirements.txt"
            fi
        """.trimIndent()
    }

    /** Bungkus perintah dengan instalasi paket dan persiapan bawaan runtime-nya. */
    fun script(p: ProjectEntity): String {
        // set -e makes any failed preparation step (package ensure, npm install, venv, pip) end
        // the script before the start command runs.
        val sb = StringBuilder("set -e\n")
        // Adds nothing for runtimes that map to no package.
        LinuxPackage.forRuntime(p.runtime)?.let { sb.append(linux.ensureScript(it)).append('\n') }
        when (p.runtime) {
            Runtime.NODE -> sb.append(NODE_PREP).append('\n')
            // The venv path is built from the project's slug.
            Runtime.PYTHON -> sb.append(pythonPrep("/srv/${p.slug}/shared/venv")).append('\n')
            Runtime.NONE -> {}
        }
        // Persiapan berjalan dengan `set -e`; perintah utama dengan `set +e`.
        return sb.append("set +e\n").append(p.startCommand).toString()
    }
}
