/*
 * Connects an SSH channel session to a child process running on a pseudo-terminal. SSHD passes in
 * the channel streams and the exit callback through the setters before start. start then launches
 * the process with the client's window size and environment and spawns three daemon threads: one
 * copies PTY output to the client, one copies client input into the PTY, and one waits for the
 * process to exit. The master descriptor is shared by these threads, the resize listener and
 * destroy. closeFd is the one place that releases it.
 */
package id.garrevan.app.core.files

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.Signal
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command

/**
 * Sebuah [Command] Apache SSHD yang menjalankan perintah lewat [Pty.createSubprocess] dan membuat
 * [InputStream]/[OutputStream] channel menembus master PTY proses tersebut.
 */
class PtyCommand(
    private val argv: List<String>,
    private val extraEnv: Map<String, String>,
    private val cwd: String?,
) : Command {
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var exit: ExitCallback? = null

    /**
     * These fields are written in start and then read or cleared by the worker threads, the signal
     * listener and destroy. pid stays 0 and fd stays -1 until start runs, and fd returns to -1
     * after closeFd.
     */
    @Volatile private var pfd: ParcelFileDescriptor? = null
    @Volatile private var pid: Int = 0
    @Volatile private var fd: Int = -1

    override fun setInputStream(inp: InputStream) {
        input = inp
    }

    override fun setOutputStream(out: OutputStream) {
        output = out
    }

    override fun setErrorStream(err: OutputStream) {
        // Stream error tidak dipakai.
    }

    override fun setExitCallback(cb: ExitCallback) {
        exit = cb
    }

    override fun start(channel: ChannelSession, env: Environment) {
        val client = env.env
        // A missing, non-numeric or non-positive value falls back to the default, so COLUMNS=0
        // gives 80 columns.
        val cols = client["COLUMNS"]?.toIntOrNull()?.takeIf { it > 0 } ?: 80
        val rows = client["LINES"]?.toIntOrNull()?.takeIf { it > 0 } ?: 24

        // On duplicate keys the later map wins, so extraEnv overrides TERM, and both override the
        // app's own environment.
        val environ =
            (System.getenv() + mapOf("TERM" to (client["TERM"] ?: "xterm-256color")) + extraEnv)
                .map { "${it.key}=${it.value}" }
                .toTypedArray()

        val pidHolder = IntArray(1)
        val masterFd = Pty.createSubprocess(argv.toTypedArray(), environ, cwd, rows, cols, pidHolder)
        fd = masterFd
        pid = pidHolder[0]

        // Adopting the descriptor lets closeFd release it through pfd. The copy streams below
        // share its FileDescriptor.
        val master = ParcelFileDescriptor.adoptFd(masterFd).also { pfd = it }
        val masterDescriptor = master.fileDescriptor

        env.addSignalListener(
            { _, _ ->
                val c = env.env["COLUMNS"]?.toIntOrNull() ?: return@addSignalListener
                val r = env.env["LINES"]?.toIntOrNull() ?: return@addSignalListener
                // The resize is skipped once closeFd has set fd to -1.
                if (fd >= 0) runCatching { Pty.setWindowSize(fd, r, c) }
            },
            Signal.WINCH,
        )

        // Keluaran PTY -> klien.
        val outThread =
            thread(isDaemon = true, name = "pty-out-$pid") {
                val buf = ByteArray(8192)
                runCatching {
                    FileInputStream(masterDescriptor).use { fin ->
                        while (true) {
                            val n = fin.read(buf)
                            // A negative count means end of stream and stops the copy. A read
                            // error is swallowed by runCatching and also stops it.
                            if (n < 0) break
                            output?.write(buf, 0, n)
                            output?.flush()
                        }
                    }
                }
            }

        // Masukan klien -> PTY.
        thread(isDaemon = true, name = "pty-in-$pid") {
            val buf = ByteArray(8192)
            runCatching {
                val fout = FileOutputStream(masterDescriptor)
                val inp = input
                if (inp != null) {
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        fout.write(buf, 0, n)
                    }
                }
            }
        }

        // Reaper: tunggu proses, jangan lepas master sebelum output habis dibaca.
        thread(isDaemon = true, name = "pty-wait-$pid") {
            val code = Pty.waitFor(pid)
            // Waits at most 1.5 seconds for the output thread to drain what the process wrote
            // before the descriptor is closed.
            outThread.join(1500)
            closeFd()
            exit?.onExit(code)
        }
    }

    override fun destroy(channel: ChannelSession) {
        if (pid > 0) runCatching { android.os.Process.sendSignal(pid, 1) } // SIGHUP
        closeFd()
    }

    /**
     * Both the reaper thread and destroy call this. After the first call pfd is null, so any later
     * call only resets the fields.
     */
    @Synchronized
    private fun closeFd() {
        runCatching { pfd?.close() }
        pfd = null
        fd = -1
    }

    companion object {
        /** True bila klien meminta PTY (memiliki pty-req) atau mengirim COLUMNS/LINES. */
        fun requested(env: Environment): Boolean =
            env.ptyModes.isNotEmpty() || env.env.containsKey("COLUMNS") || env.env.containsKey("LINES")
    }
}
