/*
 * Runs one external command on an IO coroutine, restarts it after it exits and publishes its state
 * through a ProcInfo StateFlow. start() creates a fresh Run holder and launches a loop that calls
 * runOnce() repeatedly. runOnce() spawns the process with stderr merged into stdout, sends each
 * line to the LogBus and onLine, and returns the exit code. stop() detaches the Run and Job under
 * the object lock, then flags the Run, kills the process tree and cancels the job, so the loop
 * ends without restarting.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * Menjalankan satu proses dengan siklus hidup + auto-restart di [scope].
 * Stdout/stderr proses dialirkan sebagai baris ke [log] DAN ke [onLine].
 */
class ManagedProcess(
    override val name: String,
    private val tag: LogTag,
    private val log: LogBus,
    private val scope: CoroutineScope,
    /** Sumber pesan untuk LogBus; boleh null. */
    private val source: String? = null,
    private val autoRestart: Boolean = true,
    private val command: () -> List<String>,
    private val environment: () -> Map<String, String> = { emptyMap() },
    private val workDir: File? = null,
    private val onLine: (String) -> Unit = {},
    private val onExit: (Int) -> Unit = {},
    private val beforeStart: () -> Unit = {},
) : ProjectProcess {

    // Holds the time of the last terminal failure, or null while starting, running or stopped by
    // the caller.
    @Volatile override var failedAt: Long? = null
        private set

    private val _info = MutableStateFlow(ProcInfo())
    override val info: StateFlow<ProcInfo> = _info.asStateFlow()

    // Override dari [ProjectProcess]: hanya baca referensi volatil.
    override val isAlive: Boolean get() = job?.isActive == true
    // Resolves through the current Run, so it is null before start, after stop and between
    // restarts, when runOnce has cleared the process.
    override val pid: Int? get() = run?.process?.let { ProcStats.pidOf(it) }

    // — State read by stop(); isolated from the running coroutine —————————
    private class Run {
        @Volatile var process: Process? = null
        @Volatile var stopped: Boolean = false
    }

    @Volatile private var job: Job? = null
    @Volatile private var run: Run? = null

    @Synchronized
    override fun start() {
        // Makes a repeated start a no-op while the job is active; the Synchronized lock keeps it
        // from racing with stop's swap.
        if (isAlive) {
            return
        }

        val run = Run()
        this.run = run
        failedAt = null
        // Keeps the restarts count, clears the previous exit code and reports STARTING until
        // runOnce reaches RUNNING.
        _info.value = _info.value.copy(status = RunStatus.STARTING, exitCode = null)

        job = scope.launch(Dispatchers.IO) {
            var crashStreak = 0
            var backoffMs = 1_000L
            while (isActive && !run.stopped) {
                val started = System.currentTimeMillis()
                val code = runOnce(run)
                // A stop during the run ends the loop with no exit log and no status change,
                // leaving the STOPPED that stop() already set.
                if (run.stopped) {
                    break
                }
                val ranMs = System.currentTimeMillis() - started
                _info.value = _info.value.copy(exitCode = code)
                log.warn(tag, "$name berhenti (kode $code) setelah ${ranMs / 1000} detik", source)

                if (!autoRestart) {
                    _info.value = _info.value.copy(
                        status = if (code == 0) RunStatus.STOPPED else RunStatus.FAILED,
                    )
                    if (code != 0) {
                        failedAt = System.currentTimeMillis()
                    }
                    break
                }
                // A run under 10 s counts as a crash, and any longer run resets the streak. A run
                // longer than 60 s also resets the backoff to 1 s.
                crashStreak = if (ranMs < 10_000) crashStreak + 1 else 0
                if (ranMs > 60_000) {
                    backoffMs = 1_000L
                }
                // Five runs in a row under 10 s each end auto-restart with a FAILED status.
                if (crashStreak >= 5) {
                    log.error(tag, "$name crash 5 kali berturut-turut, restart otomatis dihentikan", source)
                    _info.value = _info.value.copy(status = RunStatus.FAILED)
                    failedAt = System.currentTimeMillis()
                    break
                }
                _info.value = _info.value.copy(
                    status = RunStatus.RESTARTING,
                    restarts = _info.value.restarts + 1,
                )
                log.info(tag, "Memulai ulang $name dalam ${backoffMs / 1000} detik", source)
                delay(backoffMs)
                // Doubles the wait up to a 30 s cap: 1, 2, 4, 8, 16, 30, 30 seconds.
                backoffMs = (backoffMs * 2).coerceAtMost(30_000)
            }
        }
    }

    /** Blocking: apply hook pra-start, spawn proses, drain stdout, return exit code. */
    private fun runOnce(r: Run): Int {
        // An exception from the hook is ignored and the spawn still goes ahead.
        runCatching { beforeStart() }
        var proc: Process? = null
        try {
            if (r.stopped) return -1
            val pb = ProcessBuilder(command()).redirectErrorStream(true)
            workDir?.let { it.mkdirs(); pb.directory(it) }
            pb.environment().putAll(environment())
            proc = pb.start()
            r.process = proc
            // Checks the flag again after publishing the process, for the case where stop() ran
            // while the process was null and had nothing to kill.
            if (r.stopped) {
                ProcStats.killTree(proc)
                return -1
            }
            // A stop() that lands after the check above keeps its STOPPED: RUNNING is set only while
            // the run is not stopped.
            _info.update {
                if (r.stopped) it else it.copy(status = RunStatus.RUNNING, startedAt = System.currentTimeMillis())
            }

            // Blocks until the process closes its output, one line at a time. An exception from
            // onLine is swallowed, so it cannot end the read.
            proc.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { ln ->
                    log.info(tag, ln, source)
                    runCatching { onLine(ln) }
                }
            }
            // onExit runs only after a normal exit. If onExit throws, the catch below logs the
            // error and the loop gets -1.
            return proc.waitFor().also { onExit(it) }
        } catch (e: Exception) {
            if (!r.stopped) {
                log.error(tag, "$name gagal dijalankan: ${e.message}", source)
            }
            return -1
        } finally {
            // Clears the handle so that pid and stop() never point at a process that has finished.
            r.process = null
        }
    }

    override fun stop() {
        val (oldRun, oldJob) = synchronized(this) {
            val cur = run; val j = job
            run = null; job = null
            cur to j
        }
        // The flag is set before the kill, so the loop and runOnce take the stop as deliberate and
        // skip the error log and the restart.
        oldRun?.stopped = true
        oldRun?.process?.let(ProcStats::killTree)
        oldJob?.cancel()
        failedAt = null
        _info.value = _info.value.copy(status = RunStatus.STOPPED, startedAt = null)
    }

    override fun restart() {
        log.info(tag, "Restart $name", source)
        stop()
        // stop() leaves the counter alone, so this manual restart is added to the automatic ones.
        _info.value = _info.value.copy(restarts = _info.value.restarts + 1)
        start()
    }
}
