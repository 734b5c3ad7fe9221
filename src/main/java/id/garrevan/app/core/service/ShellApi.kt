/*
 * Answers the local shell helpers that SshShell installs (pm2 and ss) through the web server's
 * /api/shell/ routes. Only loopback clients that send the shell token are let in. pm2 commands act
 * on the app's projects through the ServerController; logpath answers paths relative to srv/.
 */
package id.garrevan.app.core.service

import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.linux.RunStatus
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Holds no state of its own. Each request reads the controller's live project list and runner
 * state, so replies always show the current moment.
 */
class ShellApi(private val controller: ServerController, private val token: ShellToken) {

    /** Jawaban untuk satu permintaan: kode HTTP, isi, dan apakah isinya JSON. */
    class Reply(val code: Int, val body: String, val json: Boolean = false)

    /**
     * The host must match one of the exact LOOPBACK strings, and a null token fails.
     * MessageDigest.isEqual compares the bytes in constant time.
     */
    fun authorized(remoteHost: String, token: String?): Boolean =
        remoteHost in LOOPBACK && token != null &&
            MessageDigest.isEqual(token.toByteArray(), this.token.value.toByteArray())

    /**
     * segments is the path after /api/shell/. For example, ["pm2","stop","3"] stops project 3, and
     * ["ss"] lists the listening ports.
     */
    fun handle(segments: List<String>, params: Map<String, String>): Reply {
        /**
         * The project list is read once, so every line of one reply comes from the same snapshot.
         */
        val all = controller.projects.projects.value
        if (segments == listOf("ss")) return Reply(200, ss(all))
        if (segments.firstOrNull() != "pm2") return NOT_FOUND
        val cmd = segments.getOrNull(1)
        if (cmd == "list") return Reply(200, list(all))
        if (cmd == "jlist") return Reply(200, jlist(all), json = true)
        val target = segments.getOrNull(2) ?: return NOT_FOUND
        /**
         * A target can match several projects at once, for example one project by name and another
         * by slug, and each match is acted on.
         */
        val picked = if (target == "all") all else all.filter {
            it.id.toString() == target || it.name.equals(target, ignoreCase = true) || it.slug == target
        }
        /**
         * The reply is also 404 for "all" when there are no projects.
         */
        if (picked.isEmpty()) return Reply(404, "[GarreVan] Proyek $target tidak ditemukan\n")
        return when (cmd) {
            "start" -> act(picked, "Menyalakan") { controller.startProject(it) }
            "stop" -> act(picked, "Menghentikan") { controller.stopProject(it) }
            "restart", "reload" -> act(picked, "Memulai ulang") { controller.restartProject(it) }
            "describe" -> Reply(200, picked.joinToString("\n") { describe(it) })
            "logpath" -> Reply(200, picked.joinToString("\n", postfix = "\n") {
                // The path is taken relative to the folder that holds the project's folder. A log
                // inside that folder therefore comes back starting with the project's folder name.
                controller.projects.logFile(it).relativeTo(controller.projects.folder(it).parentFile!!).path
            })
            else -> NOT_FOUND
        }
    }

    /**
     * Actions run one by one in list order, and nothing is reported back from them. The reply is
     * always 200, with one line per project.
     */
    private fun act(picked: List<ProjectEntity>, verb: String, action: (ProjectEntity) -> Unit): Reply {
        picked.forEach(action)
        return Reply(200, picked.joinToString("") { "[GarreVan] $verb ${it.name}\n" })
    }

    private fun status(p: ProjectEntity): RunStatus = controller.runner.process(p).info.value.status

    private fun uptime(p: ProjectEntity): String {
        val started = controller.runner.process(p).info.value.startedAt ?: return "-"
        // The age is in whole seconds. Below an hour it shows truncated minutes, for example 150 s
        // gives "2m"; from an hour up it shows hours, for example 7300 s gives "2h".
        val s = (System.currentTimeMillis() - started) / 1000
        return if (s < 3600) "${s / 60}m" else "${s / 3600}h"
    }

    private fun memory(p: ProjectEntity): String =
        controller.runner.ramKb.value[p.id]?.let { "${it / 1024}mb" } ?: "-"

    private fun list(all: List<ProjectEntity>): String = buildString {
        // The columns have fixed widths, and names are cut to 20 characters so the rows stay
        // aligned.
        append("%-4s %-20s %-14s %-6s %-8s %-7s %s\n".format("id", "name", "status", "port", "pid", "uptime", "mem"))
        for (p in all) {
            append("%-4d %-20s %-14s %-6s %-8s %-7s %s\n".format(
                p.id, p.name.take(20), status(p).label, p.port ?: "-",
                controller.runner.process(p).pid ?: "-", uptime(p), memory(p),
            ))
        }
        // When there are no projects, the header is still printed and this hint follows it.
        if (all.isEmpty()) append("[GarreVan] Belum ada proyek. Buat di tab Proyek.\n")
    }

    /**
     * Memory is converted from kilobytes to bytes. A missing pid, start time or RAM value is
     * written as 0.
     */
    private fun jlist(all: List<ProjectEntity>): String = JSONArray(all.map { p ->
        val info = controller.runner.process(p).info.value
        JSONObject()
            .put("pm_id", p.id).put("name", p.name)
            .put("pid", controller.runner.process(p).pid ?: 0)
            .put("pm2_env", JSONObject()
                .put("status", PM2_STATUS.getValue(info.status))
                .put("restart_time", info.restarts)
                .put("pm_uptime", info.startedAt ?: 0)
                .put("pm_cwd", controller.projects.appPath(p)))
            .put("monit", JSONObject().put("memory", (controller.runner.ramKb.value[p.id] ?: 0) * 1024))
    }).toString()

    /**
     * After trimMargin the last line is empty, so each block ends with a newline. Several
     * described projects are therefore separated by a blank line.
     */
    private fun describe(p: ProjectEntity): String = """
        |name      : ${p.name}
        |id        : ${p.id}
        |status    : ${status(p).label}
        |type      : ${p.type} · ${p.runtime}
        |port      : ${p.port ?: "-"}
        |command   : ${p.startCommand}
        |folder    : srv/${p.slug}
        |uptime    : ${uptime(p)}
        |restarts  : ${controller.runner.process(p).info.value.restarts}
        |""".trimMargin()

    /** Port milik GarreVan yang sedang mendengarkan. */
    private fun ss(all: List<ProjectEntity>): String = buildString {
        append("Netid State  Local Address:Port  Process\n")
        if (controller.web.isRunning) append("tcp   LISTEN 0.0.0.0:${controller.web.port}  web\n")
        if (controller.sftp.isRunning) append("tcp   LISTEN 0.0.0.0:${controller.sftp.port}  ssh/sftp\n")
        for (p in all) {
            val port = p.port ?: continue
            if (status(p) == RunStatus.RUNNING) append("tcp   LISTEN 0.0.0.0:$port  ${p.name}\n")
        }
    }

    private companion object {
        val LOOPBACK = setOf("127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "localhost")
        val NOT_FOUND = Reply(404, "Perintah tidak dikenal\n")
        /**
         * jlist reads this map with getValue, which throws for any status missing here. Both
         * STARTING and RESTARTING show as "launching".
         */
        val PM2_STATUS = mapOf(
            RunStatus.STOPPED to "stopped", RunStatus.STARTING to "launching", RunStatus.RUNNING to "online",
            RunStatus.RESTARTING to "launching", RunStatus.FAILED to "errored",
        )
    }
}
