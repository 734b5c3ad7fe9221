package id.garrevan.app.core.linux

import android.os.SystemClock
import id.garrevan.app.core.files.Pty
import java.io.File
import java.util.Locale

/**
 * Menulis `stat`, `uptime`, dan `loadavg` tiruan ke [dir] untuk setiap file
 * yang versi aslinya di `/proc` tidak bisa dibaca.
 *
 * Jiffy CPU dihitung dari selisih utime/stime semua proses antar-poll,
 * dibatasi ke jumlah tick yang tersedia untuk semua core; sisanya dihitung
 * sebagai idle.
 */
class LiveProc(private val dir: File) {

    private val cores = runCatching {
        File("/sys/devices/system/cpu/possible").readText().trim().split(',').sumOf {
            val r = it.split('-').map(String::toInt)
            r.last() - r.first() + 1
        }
    }.getOrDefault(Runtime.getRuntime().availableProcessors()).coerceAtLeast(1)

    /** Jiffy kumulatif untuk semua core. */
    private var user = 0L
    private var system = 0L
    private var idle = 0L
    private var procCount = 0

    private val last = HashMap<Int, Pair<Long, Long>>()
    private var lastAt = SystemClock.elapsedRealtime()

    fun update() {
        if (!dir.isDirectory) return

        val now = SystemClock.elapsedRealtime()
        val ticks = (now - lastAt) * HZ / 1000
        lastAt = now

        val live = HashSet<Int>()
        var du = 0L
        var ds = 0L
        File("/proc").listFiles()?.forEach { f ->
            val pid = f.name.toIntOrNull() ?: return@forEach
            val statLine = runCatching { File(f, "stat").readText() }.getOrNull() ?: return@forEach
            // comm bisa berisi spasi dan tanda kurung, jadi potong di kurung
            // kanan terakhir. utime & stime ada di indeks 11 & 12 setelahnya.
            val fields = statLine.substringAfterLast(')').trim().split(' ')
            val utime = fields.getOrNull(11)?.toLongOrNull() ?: return@forEach
            val stime = fields.getOrNull(12)?.toLongOrNull() ?: return@forEach
            live.add(pid)
            // Poll pertama untuk suatu pid belum punya pembanding.
            last[pid]?.let { du += (utime - it.first).coerceAtLeast(0); ds += (stime - it.second).coerceAtLeast(0) }
            last[pid] = utime to stime
        }
        // Lupakan proses yang sudah mati.
        last.keys.retainAll(live)
        procCount = live.size

        // Total tick proses tidak boleh melebihi tick yang tersedia untuk semua core.
        val budget = ticks * cores
        val total = (du + ds).coerceAtMost(budget)
        val scale = if (du + ds > 0) total.toDouble() / (du + ds) else 0.0
        user += (du * scale).toLong()
        system += (ds * scale).toLong()
        idle += (budget - total).coerceAtLeast(0)

        val si = runCatching { Pty.sysinfo() }.getOrNull()
        val uptime = si?.get(0) ?: (now / 1000)
        writeIfFake("stat", stat(uptime))

        val up = "%.2f %.2f\n".format(Locale.US, uptime.toDouble(), idle.toDouble() / HZ)
        writeIfFake("uptime", up)

        if (si != null) {
            // Nilai load dari sysinfo berbasis 2^16.
            val loadavg = "%.2f %.2f %.2f 1/%d %d\n".format(Locale.US,
                si[1] / 65536.0, si[2] / 65536.0, si[3] / 65536.0,
                si[4].coerceAtLeast(1), 1000)
            writeIfFake("loadavg", loadavg)
        }
    }

    private fun stat(uptime: Long): String = buildString {
        append(statCpu("cpu ", 1))
        repeat(cores) { append(statCpu("cpu$it", cores)) }
        append("intr 0\nctxt 0\nbtime ")
            .append(System.currentTimeMillis() / 1000 - uptime).append('\n')
            .append("processes ").append(procCount).append('\n')
            .append("procs_running 1\nprocs_blocked 0\n")
    }

    private fun statCpu(name: String, n: Int): String {
        val u = user / n; val s = system / n
        return "$name $u 0 $s ${idle / n}" + " 0 0 0 0 0 0\n"
    }

    private fun writeIfFake(name: String, content: String) {
        if (File("/proc/$name").canRead()) return
        val target = File(dir, name)
        val tmp = File(dir, ".$name.tmp")
        runCatching {
            tmp.writeText(content)
            if (!tmp.renameTo(target)) { target.writeText(content); tmp.delete() }
        }
    }

    private companion object {
        /** Tick per detik untuk jiffy tiruan. */
        const val HZ = 100L
    }
}
