/*
 * Installs an Alpine ARM64 minirootfs under the app's files directory and runs shell scripts
 * inside it through proot. Public actions go through busy(), which claims a label in the shared
 * state, then runs the work on the injected scope. Installing walks a fixed path: fetch the
 * release list from a mirror, download the tarball with resume and retry, check SHA-256, extract
 * into staging, configure, swap staging into rootfs, then test proot and probe versions. Every
 * command, including package installs and version probes, runs through run(), which builds its
 * arguments with prootCommand and its host env with prootEnv, and needs the marker file to exist.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.Bins
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SettingsStore
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Rootfs Alpine ARM64 + pemasang paket lewat `apk add` dari dalam proot.
 *
 * Paket diambil dari repo Alpine resmi.
 */
@Singleton
class LinuxManager @Inject constructor(
    private val paths: AppPaths,
    private val bins: Bins,
    private val settings: SettingsStore,
    private val log: LogBus,
    private val scope: CoroutineScope,
) {
    /**
     * The marker lives inside this folder, so deleting the rootfs also marks Linux as not
     * installed.
     */
    val rootfs = File(paths.files, "linux/alpine")

    // File /proc palsu untuk proot, di-bind ke /proc dan diperbarui berkala.
    private val fakeProc = File(paths.files, "linux/proc")
    /**
     * liveProc.update() is called from the init loop every 3 seconds.
     */
    private val liveProc = LiveProc(fakeProc)

    /**
     * Extraction goes here first and is renamed to rootfs only after extraction and configure
     * succeed.
     */
    private val staging = File(paths.files, "linux/alpine.new")
    /** Background delete of a leftover staging folder; installRootfs waits for it before extracting. */
    private var cleanup: Job? = null
    /**
     * Passed to proot as PROOT_TMP_DIR; prootEnv creates it on every call.
     */
    private val prootTmp = File(paths.files, "linux/tmp")
    /**
     * Written by configure with the release version; isInstalled, run's precondition and
     * loadVersions all read it from disk.
     */
    private val marker = File(rootfs, ".garrevan-release")
    /**
     * Properties keyed by enum name, where an empty value stands for "not installed".
     */
    private val versionsFile = File(paths.files, "linux/versions.properties")

    /**
     * Built from disk at construction, so a rootfs installed in an earlier run shows as installed
     * with its cached versions.
     */
    private val _state = MutableStateFlow(
        LinuxState(
            installed = marker.exists(),
            release = marker.takeIf { it.exists() }?.readText()?.trim(),
            versions = loadVersions(),
        )
    )
    val state: StateFlow<LinuxState> = _state.asStateFlow()

    /**
     * The refresh loop has no exit and lives as long as scope; runCatching keeps one failed update
     * from ending it.
     */
    init {
        // /proc palsu diperbarui tiap 3 detik selama aplikasi hidup.
        scope.launch(Dispatchers.IO) {
            while (true) {
                runCatching { liveProc.update() }
                delay(3_000)
            }
        }
        // Sisa staging dari instalasi yang mati di tengah jalan.
        if (staging.exists()) cleanup = scope.launch(Dispatchers.IO) { staging.deleteRecursively() }
    }

    /**
     * Reads the disk each time instead of the cached state.
     */
    fun isInstalled() = marker.exists()

    /**
     * Uses the cached probe result, so it stays stale until checkVersionsNow runs again.
     */
    fun hasPackage(p: LinuxPackage) = _state.value.versions[p] != null

    // ─── proot ──────────────────────────────────────────────────────────

    /** Argumen proot untuk menjalankan `/bin/sh -c <script>` di rootfs Alpine. */
    fun prootCommand(
        script: String,
        envPairs: Map<String, String> = emptyMap(),
        cwd: String = "/root",
    ): List<String> = buildList {
        // proot's own options must all come before -w and the guest command, /usr/bin/env -i …
        // /bin/sh -c script.
        add(bins.proot.absolutePath)
        add("--kill-on-exit")
        add("--link2symlink")
        add("-0") // fake root
        add("-r"); add(rootfs.absolutePath)
        add("-b"); add("/dev")
        add("-b"); add("/proc")
        add("-b"); add("/sys")
        add("-b"); add("/dev/urandom:/dev/random")
        add("-b"); add("${paths.srv.absolutePath}:/srv")

        // File /proc yang tidak bisa dibaca diganti dengan versi palsu.
        for ((name, _) in FAKE_PROC) {
            // Readability is checked on the host each time a command is built; only unreadable
            // entries are bound to the copies in fakeProc, on top of the earlier /proc bind.
            if (!File("/proc/$name").canRead()) {
                add("-b"); add("${File(fakeProc, name).absolutePath}:/proc/$name")
            }
        }

        add("-w"); add(cwd)

        // Env dibersihkan dulu (-i), baru isi minimum.
        add("/usr/bin/env"); add("-i")
        add("HOME=/root")
        add("USER=root")
        add("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin")
        add("TERM=xterm-256color")
        add("LANG=C.UTF-8")
        add("TMPDIR=/tmp")
        add("PYTHONUNBUFFERED=1")
        add("PIP_DISABLE_PIP_VERSION_CHECK=1")
        add("PIP_ROOT_USER_ACTION=ignore")
        add("NPM_CONFIG_UPDATE_NOTIFIER=false")
        add("NPM_CONFIG_FUND=false")
        add("NPM_CONFIG_AUDIT=false")
        for ((k, v) in envPairs) add("$k=$v")

        add("/bin/sh"); add("-c"); add(script)
    }

    /** Env proses host yang diperlukan loader proot. */
    fun prootEnv(): Map<String, String> = buildMap {
        // This env applies to the host proot process, not the guest; PROOT_NO_SECCOMP follows the
        // current setting each time it is called.
        put("PROOT_LOADER", bins.prootLoader.absolutePath)
        prootTmp.mkdirs()
        put("PROOT_TMP_DIR", prootTmp.absolutePath)
        put("LD_LIBRARY_PATH", bins.nativeDir.absolutePath)
        if (settings.current.prootNoSeccomp) put("PROOT_NO_SECCOMP", "1")
    }

    /** Potongan shell: pastikan paket terpasang, senyap jika sudah ada. */
    fun ensureScript(pkg: LinuxPackage): String {
        // Only the first word of the probe is checked, e.g. a probe of "python3 --version" gives
        // "python3"; if apk fails, the whole surrounding script exits with 1.
        val probeCmd = pkg.probe.substringBefore(' ')
        return "command -v $probeCmd >/dev/null 2>&1 || { echo \"[saku] Memasang ${pkg.label}...\"; " +
            "apk add --wait 300 --no-progress ${pkg.apk} || exit 1; echo \"[saku] ${pkg.label} terpasang\"; }"
    }

    /**
     * Not routed through busy, so it sets no busy label, may overlap a busy task, and discards its
     * errors.
     */
    fun refreshVersionsLater(): Job = scope.launch(Dispatchers.IO) {
        runCatching { checkVersionsNow() }
    }

    // ─── menjalankan perintah ───────────────────────────────────────────

    /**
     * Jalankan skrip shell di Alpine, streaming tiap baris ke log.
     * Mengembalikan (kode exit, output lengkap).
     */
    suspend fun run(
        script: String,
        tag: LogTag = LogTag.LINUX,
        echo: Boolean = true,
        timeoutSec: Long = 900,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Throws IllegalStateException, which busy() turns into lastError.
        check(marker.exists()) { "Alpine belum dipasang" }
        if (echo) log.info(tag, "$ $script")

        // stderr is merged into stdout so a single reader sees both streams in order.
        val process = ProcessBuilder(prootCommand(script))
            .redirectErrorStream(true)
            .apply { environment().putAll(prootEnv()) }
            .start()

        val captured = StringBuilder()
        // Reading on a separate daemon thread lets waitFor enforce the timeout while output
        // streams; captured is locked because this coroutine reads it afterwards.
        val reader = Thread {
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        synchronized(captured) { captured.appendLine(line) }
                        if (echo) log.info(tag, line)
                    }
                }
            }
        }.apply { isDaemon = true; start() }

        // On timeout the process is killed and the returned code is -1.
        val finished = process.waitFor(timeoutSec, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            log.error(tag, "Perintah dihentikan: tidak selesai dalam $timeoutSec detik")
        }
        // Waits at most 2 s for the reader to drain, so any output arriving later is missing from
        // the returned string.
        reader.join(2000)
        val code = if (finished) process.exitValue() else -1
        // A nonzero exit is only logged here; each caller decides whether it is an error.
        if (finished && code != 0 && echo) log.warn(tag, "Perintah selesai dengan kode $code")
        code to synchronized(captured) { captured.toString() }
    }

    // ─── pemasangan ─────────────────────────────────────────────────────

    fun install() = busy("Memasang Alpine Linux") { installRootfs() }

    /**
     * The index is refreshed before add; versions are rechecked before the exit code is checked,
     * so the state matches the rootfs even when apk fails.
     */
    fun installPackage(pkg: LinuxPackage) = busy("Memasang ${pkg.label}") {
        stage("apk add ${pkg.apk}")
        val (code, _) = run("apk update -q && apk add --wait 300 --no-progress ${pkg.apk}")
        checkVersionsNow()
        if (code != 0) error("apk keluar dengan kode $code. Cek koneksi internet lalu coba lagi.")
    }

    /**
     * Same order as installPackage: probe first, then fail on a nonzero code.
     */
    fun removePackage(pkg: LinuxPackage) = busy("Menghapus ${pkg.label}") {
        val (code, _) = run("apk del --wait 300 ${pkg.apk}")
        checkVersionsNow()
        if (code != 0) error("apk keluar dengan kode $code.")
    }

    fun checkVersions() = busy("Mengecek versi") { checkVersionsNow() }

    /** Perintah terminal bebas. */
    fun runCustom(script: String) = busy("Menjalankan perintah") { run(script) }

    /**
     * Ukur kecepatan: proot + loop Node.js + loop Python,
     * hasilnya digabung dalam satu baris.
     */
    fun benchmark() = busy("Uji kecepatan") {
        // Each figure is wall-clock time; the proot figure covers starting proot and running true,
        // e.g. "proot 180 ms · Node 95 ms". Node and Python runs depend on the cached versions,
        // and a run whose output lacks its marker line adds nothing.
        val out = buildList {
            val t0 = System.currentTimeMillis()
            run("true", echo = false, timeoutSec = 60)
            add("proot ${System.currentTimeMillis() - t0} ms")

            if (hasPackage(LinuxPackage.NODE)) {
                val script = "let t=Date.now(),s=0;for(let i=0;i<3e7;i++)s+=i;console.log('NODE '+(Date.now()-t))"
                val out = run("node -e \"$script\"", echo = false, timeoutSec = 120).second
                Regex("""NODE (\d+)""").find(out)?.let { add("Node ${it.groupValues[1]} ms") }
            }
            if (hasPackage(LinuxPackage.PYTHON)) {
                val script =
                    "import time;t=time.time();sum(range(3*10**6));print('PY %d'%((time.time()-t)*1000))"
                val out = run("python3 -c \"$script\"", echo = false, timeoutSec = 120).second
                Regex("""PY (\d+)""").find(out)?.let { add("Python ${it.groupValues[1]} ms") }
            }
        }.joinToString(" · ")
        // The joined line is kept in state as bench.
        _state.update { it.copy(bench = out) }
        log.info(LogTag.LINUX, "Uji kecepatan: $out")
    }

    /**
     * Removing versionsFile makes loadVersions return an empty map on the next start; the fakeProc
     * folder is left in place.
     */
    fun uninstall() = busy("Menghapus Linux mini") {
        stage("Menghapus file Alpine")
        rootfs.deleteRecursively()
        versionsFile.delete()
        _state.update { it.copy(installed = false, release = null, versions = emptyMap(), bench = null) }
        log.info(LogTag.LINUX, "Linux mini dihapus. File proyek di srv/ tetap ada.")
    }

    // ─── internal ───────────────────────────────────────────────────────

    private suspend fun checkVersionsNow() {
        // Output per paket diawali "#NAMA" agar bisa dipisah.
        val script = LinuxPackage.entries.joinToString("; ") {
            "echo '#${it.name}'; ${it.probe} 2>&1 || true"
        }
        val out = run(script, echo = false, timeoutSec = 60).second
        val versions = buildMap<LinuxPackage, String?> {
            out.split("#").forEach { block ->
                val name = block.substringBefore('\n').trim()
                val pkg = LinuxPackage.entries.find { it.name == name } ?: return@forEach
                put(pkg, pkg.parse(block))
            }
        }
        // The new map replaces the whole versions map in state and is written to disk.
        _state.update { it.copy(versions = versions) }
        saveVersions(versions)
        log.info(LogTag.LINUX, LinuxPackage.entries.joinToString(" · ") {
            "${it.label}: ${versions[it] ?: "belum ada"}"
        })
    }

    /**
     * Returns at once; the block runs later on Dispatchers.IO, and a call made while another task
     * holds the label is dropped without any error.
     */
    private fun busy(label: String, block: suspend () -> Unit) {
        // The busy label is claimed in one atomic step, so a second call made before the first
        // one's block starts is refused.
        val before = _state.getAndUpdate { if (it.busy != null) it else it.copy(busy = label, stage = null, progress = null) }
        if (before.busy != null) return
        scope.launch(Dispatchers.IO) {
            try {
                block()
                _state.update { s -> s.copy(lastError = null) }
            } catch (e: Exception) {
                // Falls back to the class name for exceptions without a message.
                val msg = e.message ?: e.javaClass.simpleName
                log.error(LogTag.LINUX, "$label gagal: $msg")
                _state.update { it.copy(lastError = "$label gagal: $msg") }
            } finally {
                // The label, stage and progress are always released, whether the block succeeds or
                // fails.
                _state.update { it.copy(busy = null, stage = null, progress = null) }
            }
        }
    }

    /**
     * progress is a fraction from 0 to 1 (see download); leaving it out resets it to null.
     */
    private fun stage(text: String, progress: Float? = null) {
        _state.update { it.copy(stage = text, progress = progress) }
    }

    private suspend fun installRootfs() {
        val missing = bins.missing()
        // Stops before any network work if bins reports missing binaries.
        if (missing.isNotEmpty()) error("biner tidak ada di APK: $missing")

        // 1. Cari rilis terbaru, dengan fallback mirror.
        stage("Mencari rilis Alpine terbaru")
        var release: Map<String, String>? = null
        var mirror: String? = null
        // The system property garrevan.alpine.mirrors (comma-separated) replaces the mirror list.
        for (candidate in System.getProperty("garrevan.alpine.mirrors")?.split(',') ?: MIRRORS) {
            val yaml = runCatching { fetchText("$candidate${RELEASE_PATH}latest-releases.yaml") }
                .onFailure { log.warn(LogTag.LINUX, "Mirror ${host(candidate)} tidak bisa dihubungi: ${it.message}") }
                .getOrNull() ?: continue
            release = parseReleases(yaml).firstOrNull { it["flavor"] == "alpine-minirootfs" }
            if (release != null) { mirror = candidate; break }
        }
        val mirrorUrl = mirror ?: error("tidak ada mirror Alpine yang bisa dihubungi. Cek koneksi internet.")
        // release is never null once mirror is set.
        val rel = checkNotNull(release)

        val file = rel.getValue("file")
        val sha = rel.getValue("sha256")
        // Falls back to the file name when the release has no version field.
        val version = rel["version"] ?: file
        log.info(LogTag.LINUX, "Alpine $version dari ${host(mirrorUrl)}")

        // 2. Unduh, dengan retry + lanjut dari byte terakhir.
        val tarball = File(paths.cache, file)
        // A cached tarball is reused only if its hash matches; any leftover .part is still resumed
        // by the download.
        if (!tarball.exists() || !sha256(tarball).equals(sha, ignoreCase = true)) {
            tarball.delete()
            downloadWithRetry("$mirrorUrl$RELEASE_PATH$file", tarball)
            val actual = sha256(tarball)
            if (!actual.equals(sha, ignoreCase = true)) {
                tarball.delete()
                error("checksum tidak cocok (file rusak saat diunduh). Coba pasang lagi.")
            }
        }
        log.info(LogTag.LINUX, "Checksum cocok")

        // 3. Ekstrak ke staging: kalau gagal, rootfs lama tidak tersentuh.
        stage("Mengekstrak")
        // Waits for the startup delete of old staging, so that it cannot remove files from this
        // extraction.
        cleanup?.join()
        staging.deleteRecursively()
        staging.mkdirs()
        extract(tarball, staging)
        // configure writes the marker into staging, so the marker reaches rootfs only through the
        // rename.
        configure(staging, version, mirrorUrl)

        // 4. Rootfs lama dihapus, lalu staging dipindah ke tempatnya.
        rootfs.deleteRecursively()
        if (!staging.renameTo(rootfs)) error("gagal memindahkan rootfs")
        tarball.delete()
        // Removes a .part left over from earlier failed attempts.
        File(paths.cache, "$file.part").delete()

        // Tulis isi awal /proc palsu.
        fakeProc.mkdirs()
        // Initial contents only; the init loop updates them afterwards through liveProc.
        for ((name, content) in FAKE_PROC) File(fakeProc, name).writeText(content)

        // Marked installed before the proot test, so a failed test still leaves an installed
        // rootfs and reports it through lastError.
        _state.update { it.copy(installed = true, release = version) }
        log.info(LogTag.LINUX, "Alpine $version terpasang")

        // 5. Uji coba proot di rootfs barunya.
        stage("Menguji proot")
        // Reads the guest release file and architecture to show that proot can start the guest
        // shell.
        val (code, out) = run("cat /etc/alpine-release && uname -m", echo = false, timeoutSec = 60)
        if (code != 0) {
            error("Alpine terpasang, tapi proot gagal berjalan (kode $code). Nyalakan Mode " +
                "kompatibilitas lalu tekan Cek versi.")
        }
        log.info(LogTag.LINUX, "Uji proot berhasil: ${out.lines().filter { it.isNotBlank() }.joinToString(" · ")}")

        checkVersionsNow()
    }

    /**
     * Runs on staging before the swap, so the live rootfs never has a half-written config.
     */
    private fun configure(dir: File, version: String, mirror: String) {
        File(dir, "etc/resolv.conf").writeText("nameserver 1.1.1.1\nnameserver 8.8.8.8\n")
        File(dir, "etc/hosts").writeText("127.0.0.1 localhost\n::1 localhost\n")
        File(dir, "root").mkdirs()
        // /tmp bisa ditulis semua user (0777).
        val tmpDir = File(dir, "tmp")
        tmpDir.mkdirs()
        // "777" parsed as octal is 511; a failed chmod is ignored.
        runCatching { android.system.Os.chmod(tmpDir.path, "777".toInt(8)) }
        // Repo pakai mirror yang sama dengan rootfs.
        val repos = File(dir, "etc/apk/repositories")
        // Only rewritten when another mirror was chosen: every occurrence of the first MIRRORS
        // entry in the repositories file becomes the chosen mirror.
        if (mirror != MIRRORS.first() && repos.exists()) {
            repos.writeText(repos.readText().replace(MIRRORS.first(), mirror))
        }
        File(dir, ".garrevan-release").writeText(version)
    }

    /**
     * Up to 4 attempts with waits of 2, 4 and 8 s between them; .part is kept, so each retry
     * resumes where the last one stopped, and the last failure is rethrown.
     */
    private suspend fun downloadWithRetry(url: String, dest: File) {
        val part = File(dest.path + ".part")
        var delayMs = 2_000L
        var last: Exception? = null
        repeat(4) { attempt ->
            try {
                download(url, part)
                // The download only counts once the completed .part is renamed to dest.
                if (!part.renameTo(dest)) error("gagal menyimpan unduhan")
                return
            } catch (e: Exception) {
                last = e
                if (attempt == 3) throw e
                log.warn(LogTag.LINUX, "Unduhan terputus (${e.message}). Mencoba lagi ${attempt + 1}/3...")
                stage("Unduhan terputus, mencoba lagi dalam ${delayMs / 1000} detik")
                delay(delayMs)
                delayMs *= 2
            }
        }
        throw last ?: IllegalStateException("unduhan gagal")
    }

    /** Unduh dengan lanjut dari ukuran .part (HTTP Range). */
    private fun download(url: String, part: File) {
        // Asks for a resume from the current .part length. A 206 answer is appended to .part; a
        // 200 answer restarts from zero and overwrites it.
        var have = if (part.exists()) part.length() else 0L
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        conn.connect()
        val resumed = conn.responseCode == HttpURLConnection.HTTP_PARTIAL
        // Any other status, such as 416, fails this attempt and is handled by downloadWithRetry.
        if (conn.responseCode != HttpURLConnection.HTTP_OK && !resumed) {
            conn.disconnect()
            error("HTTP ${conn.responseCode}")
        }
        // For a 206, total adds the bytes already held, e.g. 1,000,000 held plus a Content-Length
        // of 2,000,000 gives 3,000,000.
        val total = conn.contentLengthLong + if (resumed) have else 0L
        if (!resumed) have = 0L

        conn.inputStream.use { input ->
            FileOutputStream(part, resumed).use { output ->
                val buf = ByteArray(64 * 1024)
                var lastUi = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    have += n
                    val now = System.currentTimeMillis()
                    // Progress updates are limited to one every 150 ms.
                    if (total > 0 && now - lastUi > 150) {
                        stage("Mengunduh ${mb(have)} / ${mb(total)} MB", have.toFloat() / total)
                        lastUi = now
                    }
                }
            }
        }
        // A short body fails the attempt but keeps .part for the next resume.
        if (total > 0 && have < total) error("unduhan tidak lengkap")
    }

    /**
     * Ekstrak gzip+tar.
     * Hardlink ditulis sebagai salinan; symlink dibuat via Os.symlink.
     */
    private fun extract(tarball: File, target: File) {
        // Entry paths are checked against this canonical root; symbolic links are exempt from the
        // check.
        val root = target.canonicalPath
        val hardlinks = mutableListOf<Pair<File, String>>()
        TarArchiveInputStream(GzipCompressorInputStream(tarball.inputStream().buffered())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val name = entry.name.removePrefix("./")
                // The "./" root entry becomes empty and is skipped.
                if (name.isEmpty()) continue
                val out = File(target, name)
                if (!out.canonicalPath.startsWith(root) && !entry.isSymbolicLink) {
                    error("path di luar rootfs: $name")
                }
                when {
                    entry.isDirectory -> {
                        out.mkdirs()
                        // Mode direktori dari arsip, pemilik selalu rwx.
                        runCatching {
                            // 511 keeps the permission bits and 448 adds owner rwx, e.g. 0555
                            // becomes 0755.
                            android.system.Os.chmod(out.path, entry.mode and 511 or 448)
                        }
                    }
                    entry.isSymbolicLink -> {
                        out.parentFile?.mkdirs()
                        // An existing file at the path is removed first, because symlink cannot
                        // replace it; the link target is written exactly as stored in the archive.
                        runCatching { android.system.Os.remove(out.path) }
                        android.system.Os.symlink(entry.linkName, out.path)
                    }
                    // Held back until all entries are written, because the link target may come
                    // later in the archive.
                    entry.isLink -> hardlinks += out to entry.linkName.removePrefix("./")
                    else -> {
                        out.parentFile?.mkdirs()
                        // The tar stream yields only the current entry's data here.
                        out.outputStream().use { tar.copyTo(it) }
                        runCatching {
                            // Mode file dari arsip, pemilik selalu rw.
                            android.system.Os.chmod(out.path, (entry.mode and 511) or 384)
                        }
                    }
                }
            }
        }
        // Hardlink baru sekarang: targetnya sudah tertulis.
        for ((link, targetName) in hardlinks) {
            // Link targets resolve relative to the extraction root; a missing source is skipped
            // without an error.
            val src = File(target, targetName)
            if (src.exists()) {
                src.copyTo(link, overwrite = true)
                // Salinan hardlink mendapat mode yang sama dengan file sumbernya.
                runCatching {
                    android.system.Os.chmod(link.path, android.system.Os.stat(src.path).st_mode and 511)
                }
            }
        }
    }

    /**
     * HttpURLConnection throws on error statuses when the body is read, so a bad mirror fails
     * inside installRootfs's runCatching.
     */
    private fun fetchText(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Gives lowercase hex; callers compare it to the expected hash ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Parser kecil untuk latest-releases.yaml Alpine (hanya field yang dipakai). */
    private fun parseReleases(yaml: String): List<Map<String, String>> {
        val out = mutableListOf<MutableMap<String, String>>()
        for (line in yaml.lines()) {
            if (line.trimEnd() == "-") { out.add(mutableMapOf()); continue }
            val m = Regex("""^\s+([a-z0-9_]+):\s*"?(.*?)"?$""").find(line.trimEnd()) ?: continue
            out.lastOrNull()?.put(m.groupValues[1], m.groupValues[2])
        }
        return out
    }

    private fun loadVersions(): Map<LinuxPackage, String?> {
        // Versi tersimpan hanya berlaku selama rootfs-nya masih ada.
        if (!versionsFile.exists() || !marker.exists()) return emptyMap()
        val props = Properties()
        // A failed load leaves props empty, so every package maps to null.
        runCatching { versionsFile.inputStream().use(props::load) }
        // Blank values become null, the reverse of the "" that saveVersions writes for null.
        return LinuxPackage.entries.associateWith { props.getProperty(it.name)?.ifBlank { null } }
    }

    private fun saveVersions(v: Map<LinuxPackage, String?>) {
        val props = Properties()
        for ((pkg, version) in v) props.setProperty(pkg.name, version ?: "")
        runCatching {
            versionsFile.parentFile?.mkdirs()
            // Write failures are ignored; only the in-memory state keeps the new versions.
            versionsFile.outputStream().use { props.store(it, null) }
        }
    }

    /**
     * Bytes to MiB with one decimal and a comma separator, e.g. 3,145,728 gives "3,0".
     */
    private fun mb(bytes: Long) = "%.1f".format(bytes / 1_048_576f).replace('.', ',')

    private fun host(url: String) = URL(url).host

    companion object {
        /**
         * Appended to each mirror base, which must end with '/'.
         */
        private const val RELEASE_PATH = "latest-stable/releases/aarch64/"

        /** Mirror kandidat, dicoba berurutan. */
        private val MIRRORS = listOf(
            "https://dl-cdn.alpinelinux.org/alpine/",
            "https://mirrors.edge.kernel.org/alpine/",
        )

        /** Isi awal file /proc palsu. */
        private val FAKE_PROC = buildMap {
            // Built once when the class loads: one aggregate cpu line plus one line per processor
            // that was available then.
            val stat = buildString {
                appendLine("cpu  1957 0 2877 93280 262 342 254 87 0 0")
                for (i in 0 until Runtime.getRuntime().availableProcessors()) {
                    appendLine("cpu$i 245 0 360 11660 33 43 32 11 0 0")
                }
                appendLine("intr 0")
                appendLine("ctxt 0")
                appendLine("btime 0")
                appendLine("processes 0")
                appendLine("procs_running 1")
                appendLine("procs_blocked 0")
            }
            put("stat", stat)
            put("loadavg", "0.12 0.07 0.02 1/120 1000\n")
            put("uptime", "1000.00 4000.00\n")
            put("vmstat", "nr_free_pages 100000\n")
        }
    }
}
