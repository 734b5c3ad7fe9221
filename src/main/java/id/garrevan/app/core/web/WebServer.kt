/*
 * Runs an embedded Ktor CIO server that answers a live status route, forwards shell API requests
 * only after a per-request authorization check, and serves static files from the site folder for
 * everything else. Call start to create the engine and stop to shut it down. The only state they
 * share is the engine reference, and isRunning reads it. Before the server binds, start writes a
 * default index page if the folder has none.
 */
package id.garrevan.app.core.web

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.service.ShellApi
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Web server berbasis Ktor CIO. Serve portal statis dari `srv/web/current` di port [PORT].
 * Host `0.0.0.0` agar bisa dijangkau lewat IP HP di LAN.
 *
 * Rute web ([statusJson]): `GET /api/status` mengembalikan JSON status (live).
 * Rute **shell API** [ShellApi]: `GET /api/shell/{path...}?{param}` — diteruskan ke
 * [ShellApi.handle] setelah lolos [ShellApi.authorized] (alamat klien + header `X-Saku-Token`).
 */
@Singleton
class WebServer @Inject constructor(
    private val paths: AppPaths,
    private val log: LogBus,
) {
    companion object {
        const val PORT = 8080

        /**
         * Halaman beranda bawaan — ditulis ke `srv/web/current/index.html` bila belum ada.
         * Palet ikut preferensi sistem (gelap/terang).
         */
        private const val DEFAULT_INDEX = """<!doctype html>
<html lang="id">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="color-scheme" content="light dark">
<title>GarreVan</title>
<style>
  :root { --bg:#F7F7F9; --surface:#FFFFFF; --text:#17161C; --muted:#6B6875; --border:#E7E6EC; --primary:#6D00BA; --ok:#1E8E57; }
  @media (prefers-color-scheme: dark) {
    :root { --bg:#0F0E13; --surface:#18171D; --text:#F3F2F7; --muted:#A09DAA; --border:#2A2930; --primary:#B98CF0; --ok:#4CC38A; }
  }
  * { box-sizing: border-box; margin: 0; }
  body { min-height: 100dvh; display: grid; place-items: center; padding: 24px; background: var(--bg);
         color: var(--text); font: 16px/1.5 system-ui, -apple-system, "Segoe UI", Roboto, sans-serif; }
  .card { width: 100%; max-width: 420px; padding: 32px 24px; background: var(--surface);
          border: 1px solid var(--border); border-radius: 20px; text-align: center; }
  .logo { width: 56px; height: 56px; margin: 0 auto 16px; }
  h1 { font-size: 24px; line-height: 1.25; font-weight: 600; }
  p { margin-top: 8px; color: var(--muted); }
  .pill { display: inline-flex; align-items: center; gap: 8px; margin-top: 24px; padding: 6px 12px;
          border: 1px solid var(--border); border-radius: 999px; font-size: 14px; }
  .dot { width: 8px; height: 8px; border-radius: 50%; background: var(--ok); }
</style>
</head>
<body>
  <main class="card">
    <svg class="logo" viewBox="0 0 64 64" aria-hidden="true"><rect width="64" height="64" rx="8.3" fill="#6d00ba"/><path fill="#fff" d="M47,31.6l-3.7,9.8c-.8,1.8-2.6,3-4.5,3.1H13.9l3-7.8h18.9l-4-5h15.2Z"/><path fill="#fff" d="M18,32.4l3.6-9.6c.9-1.7,2.6-2.9,4.5-3.2h25.5l-3.3,7.8h-18.7l-2,5s-9.6,0-9.6,0Z"/></svg>
    <h1>Halo dari GarreVan</h1>
    <p>Halaman ini disajikan langsung dari HP Android.</p>
    <span class="pill"><span class="dot"></span>Server aktif</span>
  </main>
</body>
</html>"""
    }

    /**
     * Volatile so a thread calling isRunning or stop sees the engine that start assigned on
     * another thread.
     */
    @Volatile
    private var engine: EmbeddedServer<*, *>? = null
    val port: Int = PORT
    /**
     * True from a successful start until stop, based only on whether an engine reference is held.
     */
    val isRunning: Boolean get() = engine != null
    /**
     * Recomputed on every read from paths.srv, so it always points at the srv/web/current folder
     * under the current srv root.
     */
    val siteDir: File get() = File(paths.srv, "web/current")

    fun start(statusJson: () -> String, shell: ShellApi? = null) {
        // A second call while an engine exists does nothing, so the port is never bound twice.
        if (engine != null) return
        ensureDefaultSite()
        // The folder is resolved once here, and static routing serves from this File for the life
        // of the engine.
        val root = siteDir
        engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            routing {
                get("/api/status") { call.respondText(statusJson(), ContentType.Application.Json) }
                // Shell API — segmen path + query param; otorisasi diputuskan oleh ShellApi.
                get("/api/shell/{path...}") {
                    // A missing ShellApi rejects every shell request the same way a failed address
                    // or token check does.
                    if (shell == null || !shell.authorized(
                            call.request.local.remoteHost, call.request.headers["X-Saku-Token"])) {
                        call.respondText("Ditolak\n", status = HttpStatusCode.Forbidden)
                        return@get
                    }
                    // The tailcard collects the remaining path segments, so /api/shell/a/b yields
                    // [a, b]. A null result becomes an empty list before it is handed to handle.
                    val segments = call.parameters.getAll("path") ?: emptyList()
                    // Only the first value of each query key is kept, so ?x=1&x=2 passes x=1.
                    val params = call.request.queryParameters.entries()
                        .associate { it.key to it.value.first() }
                    val reply = shell.handle(segments, params)
                    val type = if (reply.json) ContentType.Application.Json else ContentType.Text.Plain
                    // The numeric code from the reply becomes the HTTP status, and reply.json
                    // picks between JSON and plain text.
                    call.respondText(reply.body, type, HttpStatusCode.fromValue(reply.code))
                }
                // Serves any request path under / from root as a file.
                staticFiles("/", root)
            }
        }.start(wait = false)
        log.info(LogTag.WEB, "Web server aktif di port $port (folder srv/web/current)")
    }

    fun stop() {
        // The second argument is the overall timeout in milliseconds, counted after the grace
        // period.
        engine?.stop(300, 1000)   // grace 300ms — selesaikan request in-flight dulu
        // Clearing the reference makes isRunning false and allows start to build a fresh engine.
        engine = null
    }

    /** Tulis halaman beranda bawaan bila folder belum punya index.html (situs yang ada tidak ditimpa). */
    private fun ensureDefaultSite() {
        val index = File(siteDir, "index.html")
        if (index.exists()) return
        // Creates srv/web/current and any missing parents, so writeText does not fail on a fresh
        // install.
        siteDir.mkdirs()
        index.writeText(DEFAULT_INDEX)
    }
}
