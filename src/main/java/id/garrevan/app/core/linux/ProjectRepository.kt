/*
 * Manages server projects. Each project is a database row from ProjectDao plus a folder under
 * paths.srv, with per-project secrets kept in SecretStore under the key prefix "project.<id>.".
 * The projects StateFlow holds a cached copy of all rows, and current and isPortFree read that
 * copy. create builds the folder, writes the template files and inserts the row, while delete
 * removes the row, its secrets and, if asked, the folder. The project environment is built from
 * the .env files, then stored secrets, then PORT, and envFor returns the final merge.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SecretStore
import id.garrevan.app.core.data.db.ProjectDao
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.files.SftpServer
import id.garrevan.app.core.web.WebServer
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * There is one instance for the whole app, so the migration in init runs once per process.
 */
@Singleton
class ProjectRepository @Inject constructor(
    private val dao: ProjectDao,
    private val paths: AppPaths,
    private val secrets: SecretStore,
    private val log: LogBus,
    scope: CoroutineScope,
) {

    /**
     * Eager sharing starts collecting at construction, but the value stays an empty list until the
     * DAO first emits, so current and isPortFree find nothing before then.
     */
    val projects: StateFlow<List<ProjectEntity>> =
        dao.observeAll().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Sekali jalan: kunci lama `project.<id>.BOT_TOKEN` dipindah ke kunci
     *  env per-proyek `project.<id>.env.BOT_TOKEN`. */
    init {
        scope.launch(Dispatchers.IO) {
            // The regex is anchored, so "project.12.BOT_TOKEN" matches with group "12", but
            // "project.12.env.BOT_TOKEN" does not match. Running the migration again therefore
            // finds nothing new to move.
            val pattern = Regex("^project\\.(\\d+)\\.$BOT_TOKEN$")
            for (key in secrets.keys("project.")) {
                // Keys that do not match, or whose id is missing, are skipped with continue.
                val id = pattern.find(key)?.groupValues?.get(1)?.toLong() ?: continue
                secrets.rename(key, envKey(id, BOT_TOKEN))
            }
        }
    }

    suspend fun all(): List<ProjectEntity> = dao.getAll()
    suspend fun get(id: Long): ProjectEntity? = dao.get(id)
    /**
     * Reads the cached StateFlow snapshot rather than the database, so it can return null for a
     * row that was just inserted.
     */
    fun current(id: Long): ProjectEntity? = projects.value.firstOrNull { it.id == id }

    /** Buat proyek baru dari template: folder `srv/<slug>/current` + kerangka
     *  file + baris DB. Port otomatis unik. */
    suspend fun create(template: ProjectTemplate, name: String): ProjectEntity =
        withContext(Dispatchers.IO) {
            // One snapshot of the rows feeds both the slug check and the port check.
            val existing = dao.getAll()
            val slug = uniqueSlug(name, existing)
            // A template with no defaultPort gives a project whose port is null.
            val port = template.defaultPort?.let { freePort(it, existing) }
            val root = File(paths.srv, slug)
            val current = File(root, "current").also { it.mkdirs() }
            File(root, "shared/logs").mkdirs()

            for ((relPath, content) in template.files) {
                val f = File(current, relPath)
                f.parentFile?.mkdirs()
                // Files that already exist are never overwritten.
                if (!f.exists()) f.writeText(content)
            }

            val entity = ProjectEntity(
                name = name.trim(),
                slug = slug,
                type = template.type,
                runtime = template.runtime,
                port = port,
                startCommand = template.startCommand,
                template = template.id,
            )
            // insert returns the new row id. The row is read back so the entity has the values the
            // database filled in, and the !! relies on that row having just been written.
            val id = dao.insert(entity)
            log.info(LogTag.PROJECT, "Proyek \"${name.trim()}\" dibuat di srv/$slug/current", "p$id")
            dao.get(id)!!
        }

    /** Hapus baris proyek + rahasianya. [deleteFiles] menghapus folder
     *  `srv/<slug>`. */
    suspend fun delete(p: ProjectEntity, deleteFiles: Boolean) {
        withContext(Dispatchers.IO) {
            dao.delete(p.id)
            // Removing by prefix drops every secret of this project, including all "env." keys.
            secrets.removePrefix("project.${p.id}.")
            if (deleteFiles) folder(p).deleteRecursively()
            log.info(
                LogTag.PROJECT,
                "Proyek \"${p.name}\" dihapus" +
                    if (deleteFiles) " beserta filenya" else " (file tetap di srv/${p.slug})",
            )
        }
    }

    suspend fun setWantRunning(id: Long, want: Boolean) {
        dao.setWantRunning(id, want)
    }

    suspend fun update(p: ProjectEntity) {
        dao.update(p)
    }

    /** Folder utama proyek: `files/srv/<slug>`. */
    fun folder(p: ProjectEntity): File = File(paths.srv, p.slug)

    /** Folder aplikasi = `<slug>/current`, atau `<slug>` langsung bila
     *  belum ada `current`. */
    fun appDir(p: ProjectEntity): File {
        val current = File(folder(p), "current")
        // Folders without a "current" subfolder use the project root as the app folder.
        return if (current.isDirectory) current else folder(p)
    }

    /** `appDir` sebagai path `/srv/...` untuk perintah di proot. */
    fun appPath(p: ProjectEntity): String {
        // For example, srv/my-bot/current becomes "/srv/my-bot/current", with '/' used as the
        // separator on every platform.
        val rel = appDir(p).relativeTo(paths.srv).invariantSeparatorsPath
        return "/srv/$rel"
    }

    /** Folder `shared/` proyek; dibuat bila belum ada. */
    fun sharedDir(p: ProjectEntity): File = File(folder(p), "shared").apply { mkdirs() }

    /** File log aplikasi: `shared/logs/app.log`. */
    fun logFile(p: ProjectEntity): File = File(sharedDir(p), "logs/app.log")

    // ---- Rahasia per-proyek (SecretStore) -----------------------------------

    fun envNames(projectId: Long): List<String> =
        secrets.keys(envPrefix(projectId)).map { it.removePrefix(envPrefix(projectId)) }

    fun getEnv(projectId: Long, name: String): String? = secrets.get(envKey(projectId, name))

    fun setEnv(projectId: Long, name: String, value: String) {
        secrets.put(envKey(projectId, name), value)
    }

    fun removeEnv(projectId: Long, name: String) {
        secrets.remove(envKey(projectId, name))
    }

    fun saveBotToken(projectId: Long, token: String) {
        // The token is trimmed before storage, so appBotToken returns it without surrounding
        // spaces.
        setEnv(projectId, BOT_TOKEN, token.trim())
    }

    fun removeBotToken(projectId: Long) {
        removeEnv(projectId, BOT_TOKEN)
    }

    /** Token bot yang disimpan di aplikasi. */
    fun appBotToken(projectId: Long): String? = getEnv(projectId, BOT_TOKEN)

    /** Token efektif: token aplikasi, lalu `BOT_TOKEN` di `.env`, lalu
     *  variabel `.env` lain yang namanya memuat "TOKEN" dan nilainya
     *  cocok dengan format token. */
    fun effectiveBotToken(p: ProjectEntity): String? {
        // A stored app token always wins, even when .env has a different one; envWarning reports
        // that mismatch.
        appBotToken(p.id)?.let { return it }
        val file = fileEnv(p)
        file[BOT_TOKEN]?.takeIf { it.isNotBlank() }?.let { return it }
        // The fallback takes the first entry in map order, for example API_TOKEN="123:abc…" with
        // at least 30 characters after the colon. A name containing TOKEN whose value has the
        // wrong format is ignored.
        return file.entries.firstOrNull {
            it.key.uppercase().contains("TOKEN") && TOKEN_REGEX.matches(it.value.trim())
        }?.value?.trim()
    }

    fun hasBotToken(p: ProjectEntity): Boolean = effectiveBotToken(p) != null

    /** Pesan peringatan bila token aplikasi & `BOT_TOKEN` di `.env` berbeda. */
    fun envWarning(p: ProjectEntity): String? {
        // No warning is given unless both tokens exist and are non-empty.
        val appToken = appBotToken(p.id)?.trim() ?: return null
        val fileToken = fileEnv(p)[BOT_TOKEN]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (appToken == fileToken) return null
        return "BOT_TOKEN di aplikasi berbeda dengan BOT_TOKEN di .env. Yang dipakai bot: token dari aplikasi. Ingin pakai .env? Hapus token di kartu Token bot."
    }

    /** Sumber `.env` proyek: aplikasi (`<slug>/current/.env`) lalu data
     *  bersama (`<slug>/shared/.env`). */
    fun envFiles(p: ProjectEntity): List<File> =
        listOf(
            File(appDir(p), ".env"),
            File(folder(p), "shared/.env"),
        ).distinct()

    /** Baca `.env`-nya proyek (aplikasi lalu shared; nilai shared menimpa
     *  nama yang sama). Baris kosong, mulai `#`, tanpa `=`, atau nama bukan
     *  identifier → diabaikan; nilai berkutip dilepas kutipnya. */
    fun fileEnv(p: ProjectEntity): Map<String, String> = buildMap {
        // putAll runs in envFiles order, so a name in shared/.env replaces the same name from the
        // app .env.
        for (f in envFiles(p)) putAll(parseEnv(f))
    }

    private fun parseEnv(f: File): Map<String, String> {
        if (!f.isFile) return emptyMap()
        // An unreadable file counts as empty instead of throwing.
        return runCatching { f.readLines() }.getOrDefault(emptyList())
            .mapNotNull { raw ->
                val line = raw.trim().removePrefix("export ").trim()
                if (line.isEmpty() || line.startsWith("#") || '=' !in line) return@mapNotNull null
                val name = line.substringBefore('=').trim()
                var value = line.substringAfter('=').trim()
                // Quotes are removed only when the first and last characters are the same quote
                // mark, for example "a b" becomes a b.
                value = if (value.length >= 2 &&
                    (value.first() == '"' && value.last() == '"' ||
                        value.first() == '\'' && value.last() == '\'')
                ) {
                    value.substring(1, value.length - 1)
                } else {
                    // An unquoted value loses any trailing " #" comment, for example abc # note
                    // becomes abc.
                    value.substringBefore(" #").trim()
                }
                // Lines whose name is not an identifier, such as "1X=…" or "MY-VAR=…", are
                // dropped.
                if (name.matches(ENV_NAME)) name to value else null
            }
            .toMap()
    }

    /** Gabungan environment utuh untuk perintah proyek: file `.env`
     *  (aplikasi + shared), lalu rahasia aplikasi + PORT yang menang. */
    fun envFor(p: ProjectEntity): Map<String, String> = buildMap {
        // Values from the files come first, so stored secrets with the same name replace them.
        putAll(fileEnv(p))
        for (name in envNames(p.id)) getEnv(p.id, name)?.let { put(name, it) }
        // PORT is written last, so the project's port replaces any PORT from the files or the
        // secrets.
        p.port?.let { put("PORT", it.toString()) }
    }

    /** Periksa format BOT_TOKEN. Sukses → id bot (bagian sebelum `:`);
     *  format buruk → Result.failure. */
    suspend fun checkBotToken(token: String): Result<String> = withContext(Dispatchers.IO) {
        // When require fails it throws IllegalArgumentException, which runCatching turns into a
        // failure Result. For example, "123456:<30+ chars>" gives success("123456").
        runCatching {
            val trimmed = token.trim()
            require(TOKEN_REGEX.matches(trimmed)) { "Format BOT_TOKEN tidak valid" }
            trimmed.substringBefore(':')
        }
    }

    /**
     * True bila port valid ([1024, 65536)), tidak dicadangkan, dan tidak
     * dipakai proyek LAIN. Port sendiri ([exceptId]) tak bentrok dengan diri.
     */
    fun isPortFree(port: Int, exceptId: Long): Boolean {
        // The accepted range is 1024 to 65535 inclusive.
        if (port !in 1024 until 65536) return false
        if (port in RESERVED_PORTS) return false
        // The check uses the cached snapshot, so it depends on projects having loaded.
        return projects.value.none { it.id != exceptId && it.port == port }
    }

    // ---- slug & port otomatis -----------------------------------------------

    private fun uniqueSlug(name: String, existing: List<ProjectEntity>): String {
        // For example, "My Bot!" becomes "my-bot". Every run of characters outside a–z and 0–9,
        // non-ASCII letters included, becomes a single '-', and an all-symbol name falls back to
        // "proyek".
        val base = name.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(32)
            .ifEmpty { "proyek" }
        // The slug "web" is always treated as taken.
        val taken = existing.map { it.slug }.toSet() + RESERVED
        var candidate = base
        var n = 2
        // A folder already on disk also blocks a slug, so "my-bot" becomes "my-bot-2", then
        // "my-bot-3", and so on.
        while (candidate in taken || File(paths.srv, candidate).exists()) {
            candidate = "$base-${n++}"
        }
        return candidate
    }

    private fun freePort(wanted: Int, existing: List<ProjectEntity>): Int {
        // Lewati port yang dipakai proyek lain maupun port yang dicadangkan.
        val used = existing.mapNotNull { it.port }.toSet() + RESERVED_PORTS
        // The port counts upward from wanted; for example, 8080 is reserved, so it moves to 8081
        // unless that port is also in use.
        var p = wanted
        while (p in used) p++
        return p
    }

    /**
     * Keys have the form "project.<id>.env.<NAME>", and envNames strips this prefix to list the
     * names.
     */
    private fun envPrefix(projectId: Long) = "project.$projectId.env."
    private fun envKey(projectId: Long, name: String) = envPrefix(projectId) + name

    companion object {
        const val BOT_TOKEN = "BOT_TOKEN"
        /**
         * A token is digits, a colon, then at least 30 letters, digits, '_' or '-'.
         */
        val TOKEN_REGEX = Regex("^\\d+:[\\w-]{30,}$")
        val ENV_NAME = Regex("^[A-Za-z_][A-Za-z0-9_]*$")
        private val RESERVED = setOf("web")

        /** Port yang selalu dianggap terpakai, di luar yang sudah dipakai
         *  proyek lain. */
        val RESERVED_PORTS = setOf(WebServer.PORT, SftpServer.PORT)

        /** True untuk proyek bertipe situs statis. */
        fun isStatic(p: ProjectEntity): Boolean = p.type == ProjectType.STATIC
    }
}
