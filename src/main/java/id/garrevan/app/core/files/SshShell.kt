/*
 * Builds the commands Apache SSHD runs for SSH exec requests and interactive shells. Every request
 * goes through create, which either returns a command that only prints a refusal or refreshes the
 * pm2/ss helper scripts and returns an Auto command. Auto waits until start to choose between a
 * PTY-backed command and a plain pipe process, then hands over the streams and exit callback it
 * collected. launch supplies the argv, extra environment and working directory: the installed
 * Linux distro through LinuxManager when present, otherwise Android's /system/bin/sh with HOME set
 * to the srv folder. The helper scripts query a local HTTP API, sending the shell token in a
 * header.
 */
package id.garrevan.app.core.files

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.linux.LinuxManager
import id.garrevan.app.core.service.ShellToken
import id.garrevan.app.core.web.WebServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.session.ServerSessionAware
import org.apache.sshd.server.shell.InvertedShellWrapper
import org.apache.sshd.server.shell.ProcessShell
import org.apache.sshd.server.shell.ShellFactory

/**
 * usesLinux re-reads linux.state on every access, so each new session follows the current install
 * state rather than the state at injection time.
 */
@Singleton
class SshShell @Inject constructor(
    private val paths: AppPaths,
    private val linux: LinuxManager,
    private val settings: SettingsStore,
    private val token: ShellToken,
    private val log: LogBus,
) {

    /** Perintah exec SSH (mis. `ssh host perintah`) lewat sini. */
    val commandFactory = CommandFactory { _, cmd -> create(cmd) }

    /**
     * A null command means an interactive login shell; create and launch both branch on that null.
     */
    val shellFactory = ShellFactory { create(null) }

    /** Linux mini terpasang → sesi shell otomatis masuk ke distronya. */
    val usesLinux: Boolean get() = linux.state.value.installed

    /** Folder skrip shim untuk shell Android. */
    private val androidBin get() = paths.dir("shbin")

    /**
     * The setting is read per request, so switching it off affects only new sessions; SFTP is not
     * built here and keeps working.
     */
    private fun create(command: String?): Command {
        if (!settings.current.sshShell) {
            return Refuse("Shell SSH dimatikan di GarreVan (tab File). SFTP tetap bisa dipakai.\r\n")
        }
        // A failure to write the helper scripts is swallowed so that it cannot block the session
        // itself.
        runCatching { installTools() }

        // punya terminal minta? bukain pty asli, biar ada state dan warna
        // (vi, top, less, mc kepake). nggak nyala → pakai jalur pipa biasa.
        return Auto(command)
    }

    /**
     * Memilih PTY atau pipa biasa saat sesi dimulai.
     */
    private inner class Auto(private val command: String?) : Command, ServerSessionAware {
        /**
         * SSHD calls these setters before start, while the real command does not exist yet, so
         * Auto holds them until it creates the delegate.
         */
        private var input: InputStream? = null
        private var output: OutputStream? = null
        private var error: OutputStream? = null
        private var exit: ExitCallback? = null
        private var session: ServerSession? = null
        private var delegate: Command? = null

        override fun setInputStream(input: InputStream?) { this.input = input }
        override fun setOutputStream(out: OutputStream?) { this.output = out }
        override fun setErrorStream(err: OutputStream?) { this.error = err }
        override fun setExitCallback(callback: ExitCallback?) { this.exit = callback }
        override fun setSession(session: ServerSession?) { this.session = session }

        @Throws(IOException::class)
        override fun start(channel: ChannelSession, env: Environment) {
            // A PTY is used only when the device supports it and the client's environment asks for
            // a terminal; if either is false, the pipe path runs.
            val wantPty = Pty.available && PtyCommand.requested(env)
            // Only interactive shells are logged; exec commands are not.
            if (command == null) {
                log.info(LogTag.SFTP, "Sesi shell SSH dibuka (${if (usesLinux) "Linux mini" else "shell Android"}${if (wantPty) ", terminal" else ""})")
            }
            val (cmd, extra, cwd) = launch(command)
            val target: Command = if (wantPty) {
                PtyCommand(cmd, extra, cwd)
            } else {
                // pipa murni tanpa pty
                val shell = EnvProcessShell(cmd, extra)
                // InvertedShellWrapper adapts the process shell to the Command interface; the
                // session is forwarded only if SSHD has already passed one in through
                // ServerSessionAware.
                InvertedShellWrapper(shell).also { w -> session?.let { w.setSession(it) } }
            }
            // Streams and the exit callback must be set before start, because the delegate uses
            // them as soon as it starts.
            target.setInputStream(input)
            target.setOutputStream(output)
            target.setErrorStream(error)
            target.setExitCallback(exit)
            // The delegate is kept so that destroy can reach it; a destroy that comes before start
            // finds null and does nothing.
            delegate = target
            target.start(channel, env)
        }

        override fun destroy(channel: ChannelSession) {
            delegate?.destroy(channel)
        }
    }

    /** (argv, env tambahan, cwd) untuk satu sesi. */
    private fun launch(command: String?): Triple<List<String>, Map<String, String>, String?> {
        // In the Android branch, the srv folder is both HOME and the working directory.
        val srv = paths.srv.absolutePath

        if (usesLinux) {
            // Without a command, the session changes to /srv and execs bash -l, or /bin/sh -l if
            // bash is missing; exec replaces the wrapper shell so no extra process stays behind.
            val cmd = command ?: "cd /srv 2>/dev/null; if command -v bash >/dev/null 2>&1; then exec bash -l; else exec /bin/sh -l; fi"
            return Triple(linux.prootCommand(cmd, cwd = "/srv"), linux.prootEnv(), null)
        }

        // shell Android: jalan dari HOME (bukan '/')
        val bin = androidBin.absolutePath
        // These functions are inlined for exec commands because, per the ENV comment below, mksh
        // reads ENV (and so shrc) only when the shell is interactive.
        val shims =
            "pm2() { /system/bin/sh '$bin/pm2' \"\$@\"; }; " +
                "ss() { /system/bin/sh '$bin/ss' \"\$@\"; }"
        // For example, `ssh host pm2 list` runs sh -c with `cd "$HOME" 2>/dev/null; pm2() {...};
        // ss() {...}; pm2 list`, while an interactive session just execs `sh -i` and gets the
        // functions from shrc.
        val tail = if (command == null) "exec /system/bin/sh -i" else "$shims; $command"
        return Triple(
            listOf("/system/bin/sh", "-c", "cd \"\$HOME\" 2>/dev/null; $tail"),
            mapOf(
                "HOME" to srv,
                "TMPDIR" to paths.cache.absolutePath,
                "USER" to "saku",
                "HOSTNAME" to "saku",
                // mksh membaca ENV saat shell interaktif dimulai
                "ENV" to "$bin/shrc",
            ),
            srv,
        )
    }

    /** Pasang fungsi + skrip GarreVan di tempat yang dibaca sesi SSH. */
    private fun installTools() {
        // Inside the distro the scripts go into the rootfs usr/local/bin; on Android they live in
        // shbin and are reached through the shell functions.
        val targets = buildList {
            add(androidBin)
            if (usesLinux) add(File(linux.rootfs, "usr/local/bin"))
        }
        for (dir in targets) {
            dir.mkdirs()
            write(File(dir, "pm2"), pm2Script())
            write(File(dir, "ss"), ssScript())
        }
        // shrc Android: buka mkshrc bawaan lalu pasang fungsi pm2/ss
        val bin = androidBin.absolutePath
        // shrc also goes through write and starts with the marker, so it is regenerated like the
        // scripts; it sources the system mkshrc only if that file is readable.
        write(
            File(androidBin, "shrc"),
            "# garrevan-shim\n" +
                "[ -r /system/etc/mkshrc ] && . /system/etc/mkshrc\n" +
                "pm2() { /system/bin/sh '$bin/pm2' \"\$@\"; }\n" +
                "ss() { /system/bin/sh '$bin/ss' \"\$@\"; }\n",
        )
    }

    /**
     * Tulis skrip dengan akhir baris LF saja (CR dibuang); file yang sudah ada tanpa penanda tidak ditimpa.
     */
    private fun write(f: File, raw: String) {
        // Only real CR characters are removed; the literal backslash-r in the printf format of the
        // raw-string API helper is two characters and stays intact.
        val txt = raw.replace("\r", "")
        if (f.exists()) {
            val have = runCatching { f.readText() }.getOrNull()
            // A file that cannot be read, or that lacks the marker anywhere in it, is left
            // untouched, so deleting the marker line keeps a user's own pm2.
            if (have == null || !have.contains("garrevan-shim")) return // jangan timpa milik user
            // Identical content skips the write, but a changed token changes the text, so the
            // scripts are rewritten with the new token on the next session.
            if (have == txt) return
        }
        f.writeText(txt)
        // Execute and read permission are granted to everyone, not just the owner, because
        // ownerOnly is false.
        f.setExecutable(true, false)
        f.setReadable(true, false)
    }

    /** Pembantu pm2/ss: panggil server lokal pakai token di header. */
    private fun apiFn(): String = """
        |api() {
        |  if command -v wget >/dev/null 2>&1; then
        |    wget -q -O - --header "X-Saku-Token: ${token.value}" "http://127.0.0.1:${WebServer.PORT}/api/shell/$1"
        |  else
        |    printf 'GET /api/shell/%s HTTP/1.0\r\nHost: 127.0.0.1\r\nX-Saku-Token: %s\r\n\r\n' "$1" "${token.value}" | nc 127.0.0.1 ${WebServer.PORT} | sed -e '1,/^.\{0,1\}$/d'
        |  fi
        |}
        |""".trimMargin()

    /**
     * The embedded api helper uses wget when present, otherwise it sends a raw HTTP/1.0 GET
     * through nc and uses sed to drop everything up to the first line of at most one character,
     * which is the blank or CR-only line that ends the headers. In the script, SRV is /srv inside
     * Alpine and the Android srv path elsewhere, and logpath results are joined onto it. With no
     * arguments the command is list. logs defaults to all, 15 lines, followed with tail -f, and
     * ignores unknown options. help exits 0, while any other unknown command exits 1.
     */
    private fun pm2Script(): String = """
        |#!/bin/sh
        |# garrevan-shim — pm2 versi GarreVan: memetakan ke proyek GarreVan (tab Proyek di aplikasi).
        |# Dibuat ulang otomatis. Hapus baris penanda di atas bila ingin mengganti dengan pm2 asli.
        |${apiFn()}
        |if [ -f /etc/alpine-release ] && [ -d /srv ]; then SRV=/srv; else SRV="${paths.srv.absolutePath}"; fi
        |cmd="${'$'}{1:-list}"; [ ${'$'}# -gt 0 ] && shift
        |case "${'$'}cmd" in
        |  list|ls|l|status) api pm2/list ;;
        |  jlist|prettylist) api pm2/jlist ;;
        |  start|stop|restart|reload)
        |    [ -z "${'$'}1" ] && { echo "Pakai: pm2 ${'$'}cmd <nama|id|all>"; exit 1; }
        |    api "pm2/${'$'}cmd/${'$'}1" ;;
        |  describe|show|info|desc)
        |    [ -z "${'$'}1" ] && { echo "Pakai: pm2 ${'$'}cmd <nama|id>"; exit 1; }
        |    api "pm2/describe/${'$'}1" ;;
        |  logs|log)
        |    target=all; lines=15; stream=1
        |    while [ ${'$'}# -gt 0 ]; do
        |      case "${'$'}1" in
        |        --lines) lines="${'$'}2"; shift ;;
        |        --lines=*) lines="${'$'}{1#--lines=}" ;;
        |        --nostream|--no-stream) stream=0 ;;
        |        -*) ;;
        |        *) target="${'$'}1" ;;
        |      esac
        |      shift
        |    done
        |    files=""
        |    for p in ${'$'}(api "pm2/logpath/${'$'}target"); do [ -f "${'$'}SRV/${'$'}p" ] && files="${'$'}files ${'$'}SRV/${'$'}p"; done
        |    [ -z "${'$'}files" ] && { echo "[GarreVan] Belum ada log untuk ${'$'}target"; exit 0; }
        |    if [ "${'$'}stream" = 1 ]; then exec tail -n "${'$'}lines" -f ${'$'}files; else tail -n "${'$'}lines" ${'$'}files; fi ;;
        |  -v|-V|--version|version) echo "5.4.3" ;;
        |  ping) echo "{ msg: 'pong' }" ;;
        |  save|startup|unstartup|resurrect|update|dump|install|flush)
        |    echo "[GarreVan] Tidak perlu: proyek otomatis menyala lagi setelah server/HP restart." ;;
        |  delete|del|kill)
        |    echo "[GarreVan] Hapus proyek lewat aplikasi: tab Proyek → proyek → Hapus."; exit 1 ;;
        |  *)
        |    echo "pm2 (GarreVan): list | jlist | start|stop|restart <nama|id|all> | logs [nama] [--lines N] [--nostream] | describe <nama>"
        |    case "${'$'}cmd" in help|-h|--help) ;; *) exit 1 ;; esac ;;
        |esac
        |""".trimMargin()

    /**
     * The output is whatever the ss API endpoint returns.
     */
    private fun ssScript(): String = """
        |#!/bin/sh
        |# garrevan-shim — ss versi GarreVan. Android tidak mengizinkan aplikasi membaca daftar socket,
        |# jadi yang ditampilkan adalah port milik GarreVan (web, SSH, proyek yang berjalan).
        |${apiFn()}
        |api ss
        |""".trimMargin()

    /** Perintah sintetis yang cuma pesan + exit 1 (SSH dimatikan). */
    private class Refuse(private val message: String) : Command {
        private var err: OutputStream? = null
        private var exit: ExitCallback? = null
        override fun setInputStream(input: InputStream?) {}
        override fun setOutputStream(out: OutputStream?) {}
        override fun setErrorStream(err: OutputStream?) { this.err = err }
        override fun setExitCallback(callback: ExitCallback?) { this.exit = callback }
        override fun start(channel: ChannelSession, env: Environment) {
            // Write errors are ignored so that the exit callback is always reached, with status 1.
            runCatching { err?.write(message.toByteArray()); err?.flush() }
            exit?.onExit(1, "shell dimatikan")
        }
        override fun destroy(channel: ChannelSession) {}
    }

    /** ProcessShell dengan env ekstra disuntikkan. */
    private class EnvProcessShell(cmd: List<String>, private val extra: Map<String, String>) : ProcessShell(cmd) {
        override fun resolveShellEnvironment(env: MutableMap<String, String>?): MutableMap<String, String> {
            // A null result from the superclass becomes an empty map; putAll then lets the extra
            // entries override client-supplied keys such as HOME.
            val m = (super.resolveShellEnvironment(env) ?: mutableMapOf()).toMutableMap()
            m.putAll(extra)
            return m
        }
    }
}
