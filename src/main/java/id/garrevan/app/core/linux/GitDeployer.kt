/*
 * Clones or updates a project's code from git inside the Linux environment and records where that
 * code comes from. save and info keep the URL, branch and last result in a properties file in the
 * project's shared folder, while the token is kept in SecretStore. deploy reads these back, builds
 * a shell script, runs it through the proot command and streams its output into the project log. A
 * successful run rewrites the file with the version line and a timestamp. busy holds the ids of
 * projects being deployed, so a second deploy of the same project is refused.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SecretStore
import id.garrevan.app.core.data.db.ProjectEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Deploy proyek dari repo git. Pertama kali pakai `git clone --depth 1`
 * (file lama dipindah ke shared/sebelum-git), berikutnya `fetch --depth 1`
 * + `reset --hard`. Token disimpan di SecretStore; URL, cabang dan status
 * terakhir di git.properties dalam folder shared proyek.
 */
@Singleton
class GitDeployer @Inject constructor(
    private val linux: LinuxManager,
    private val repo: ProjectRepository,
    private val secrets: SecretStore,
    private val log: LogBus,
) {
    /**
     * Ids of projects with a deploy in progress. Each id is added before the script starts and
     * removed in finally, so it is cleared even when the run throws.
     */
    private val _busy = MutableStateFlow<Set<Long>>(emptySet())
    val busy: StateFlow<Set<Long>> = _busy.asStateFlow()

    private fun file(p: ProjectEntity) = File(repo.sharedDir(p), "git.properties")
    private fun tokenKey(projectId: Long) = "project.$projectId.git.token"

    /**
     * Returns null when the file is missing or has no url entry. The branch falls back to main,
     * and hasToken only asks SecretStore whether a token exists without reading it.
     */
    fun info(p: ProjectEntity): GitInfo? {
        val f = file(p)
        if (!f.exists()) return null
        val props = Properties().apply { f.inputStream().use { load(it) } }
        val url = props.getProperty("url") ?: return null
        return GitInfo(
            url = url,
            branch = props.getProperty("branch") ?: "main",
            hasToken = secrets.has(tokenKey(p.id)),
            lastResult = props.getProperty("last"),
        )
    }

    /**
     * The previous last result is read first so that saving new settings keeps it. A null or blank
     * token leaves any stored token unchanged.
     */
    fun save(p: ProjectEntity, url: String, branch: String, token: String?) {
        val lastResult = info(p)?.lastResult
        write(p, url, branch, lastResult)
        if (!token.isNullOrBlank()) secrets.put(tokenKey(p.id), token.trim())
    }

    /**
     * Overwrites the whole file each time, so a null last drops that entry.
     */
    private fun write(p: ProjectEntity, url: String, branch: String, last: String?) {
        val props = Properties().apply {
            setProperty("url", url)
            setProperty("branch", branch)
            if (last != null) setProperty("last", last)
        }
        file(p).outputStream().use { props.store(it, "GarreVan: sumber git proyek ini") }
    }

    /** Clone atau tarik update. Return null kalau sukses, selain itu pesan untuk user. */
    suspend fun deploy(p: ProjectEntity): String? = withContext(Dispatchers.IO) {
        val gi = info(p) ?: return@withContext "Proyek ini tidak punya sumber git"
        if (!linux.state.value.installed) {
            val msg = "Pasang Linux mini dulu (Lainnya → Linux mini), lalu tekan Tarik update"
            log.error(LogTag.PROJECT, "Clone ditunda: $msg", p.logSource)
            return@withContext msg
        }
        if (p.id in _busy.getAndUpdate { it + p.id }) return@withContext "Sedang berjalan"
        try {
            // URL, branch and auth header reach the script as environment variables rather than as
            // script text. The token is sent as HTTP Basic with user x-access-token; token abc
            // becomes the base64 of x-access-token:abc.
            val env = buildMap {
                put("SAKU_GIT_URL", gi.url)
                put("SAKU_GIT_BRANCH", gi.branch)
                secrets.get(tokenKey(p.id))?.let { tok ->
                    val b64 = Base64.getEncoder().encodeToString(
                        "x-access-token:$tok".toByteArray(Charsets.UTF_8)
                    )
                    put("SAKU_GIT_AUTH", "Authorization: Basic $b64")
                }
            }
            val cur = "/srv/${p.slug}/current"
            File(repo.folder(p), "current").mkdirs()
            // set -e makes the first failing command end the run with a non-zero exit. set --
            // fills $@ with the extraHeader option only when an auth header exists. Without .git,
            // existing files, dotfiles included, are moved to ../shared/sebelum-git and a depth-1
            // clone is made into the empty directory. Otherwise a depth-1 fetch from the saved URL
            // and reset --hard FETCH_HEAD discard local changes. The final git log prints the marker
            // that is read back below.
            val script = """
                set -e
                ${linux.ensureScript(LinuxPackage.GIT)}
                git config --global --add safe.directory '*' 2>/dev/null || true
                if [ -n "${'$'}SAKU_GIT_AUTH" ]; then set -- -c "http.extraHeader=${'$'}SAKU_GIT_AUTH"; else set --; fi
                cd $cur
                if [ ! -d .git ]; then
                  if [ -n "$(ls -A . 2>/dev/null)" ]; then
                    echo "[saku] File lama dipindah ke shared/sebelum-git/"
                    mkdir -p ../shared/sebelum-git
                    mv ./* ./.[!.]* ../shared/sebelum-git/ 2>/dev/null || true
                  fi
                  echo "[saku] git clone ${'$'}SAKU_GIT_URL (cabang ${'$'}SAKU_GIT_BRANCH)"
                  git "$@" clone --depth 1 --branch "${'$'}SAKU_GIT_BRANCH" "${'$'}SAKU_GIT_URL" .
                else
                  echo "[saku] Menarik update cabang ${'$'}SAKU_GIT_BRANCH"
                  git "$@" fetch --depth 1 "${'$'}SAKU_GIT_URL" "${'$'}SAKU_GIT_BRANCH"
                  git reset --hard FETCH_HEAD
                fi
                git log -1 --format='[saku] Versi %h: %s (%cr)'
            """.trimIndent()

            // stderr is merged into stdout so that the one reader thread drains all output.
            val builder = ProcessBuilder(linux.prootCommand(script, env, cwd = "/srv"))
                .redirectErrorStream(true)
            builder.environment().putAll(linux.prootEnv())
            val process = builder.start()
            var lastVersion: String? = null
            // Logs every line and keeps the last one starting with [saku] Versi, without its
            // [saku] prefix, for example Versi a1b2c3d: fix (5 minutes ago).
            val reader = Thread {
                runCatching {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            log.info(LogTag.PROJECT, line, p.logSource)
                            if (line.startsWith("[saku] Versi")) lastVersion = line.removePrefix("[saku] ")
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            // A run longer than 15 minutes is killed and reported as exit code -1. The join then
            // gives the reader up to two seconds to log the remaining lines before lastVersion is
            // used.
            val finished = process.waitFor(15, TimeUnit.MINUTES)
            if (!finished) process.destroyForcibly()
            reader.join(2000)
            val exit = if (finished) process.exitValue() else -1
            if (exit == 0) {
                // The stored last becomes the version line, or Berhasil if none was seen, then ·
                // and a date such as 3 Mar 14:05 in Indonesian locale.
                val stamp = SimpleDateFormat("d MMM HH:mm", Locale("id", "ID")).format(Date())
                write(p, gi.url, gi.branch, (lastVersion ?: "Berhasil") + " · " + stamp)
                log.info(LogTag.PROJECT, "Deploy dari git selesai", p.logSource)
                null
            } else {
                val msg = "Gagal (kode $exit). Lihat log proyek: cek URL, nama cabang, atau token repo privat."
                log.error(LogTag.PROJECT, "Deploy dari git gagal (kode $exit). Cek URL, cabang, atau token.", p.logSource)
                msg
            }
        } finally {
            _busy.update { it - p.id }
        }
    }

    companion object {
        /** 'user/repo' jadi URL GitHub, URL https dipakai apa adanya, selain itu null. */
        fun normalizeUrl(input: String): String? {
            val s = input.trim().removeSuffix("/")
            if (s.matches(Regex("^[\\w.-]+/[\\w.-]+$"))) return "https://github.com/$s.git"
            if (s.matches(Regex("^https://[^\\s@]+/[^\\s]+$"))) return s
            return null
        }
    }
}
