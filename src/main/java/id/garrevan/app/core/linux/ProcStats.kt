package id.garrevan.app.core.linux

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * /proc parsing via java.io.File.
 * Processes are identified by pid plus start-time ticks to guard against PID reuse,
 * and process trees are stopped with TERM -> KILL.
 */
object ProcStats {
    private const val SIGTERM = 15
    private const val SIGKILL = 9

    /** ppid → starttime ticks (field 22 of /proc/<pid>/stat). */
    private fun stat(pid: Int): Pair<Int, Long>? = runCatching {
        val line = File("/proc/$pid/stat").readText()
        // comm may contain ')' — split after the LAST one
        val rest = line.substringAfterLast(')').trim().split(' ')
        if (rest.size < 20 || rest[0] == "") return null
        // fields: state(3) ppid(4) ... starttime is overall field 22 -> index 19 after comm removal
        val ppid = rest[1].toIntOrNull() ?: return null
        val start = rest[19].toLongOrNull() ?: return null
        ppid to start
    }.getOrNull()

    /** All descendants of [root] (excluding root) with their start-time ticks. */
    fun descendants(root: Int): Map<Int, Long> {
        val kids = HashMap<Int, MutableList<Int>>()
        val all = HashMap<Int, Long>()
        File("/proc").listFiles()?.forEach { f ->
            val pid = f.name.toIntOrNull() ?: return@forEach
            val st = stat(pid) ?: return@forEach
            kids.getOrPut(st.first) { mutableListOf() }.add(pid)
            all[pid] = st.second
        }
        val result = LinkedHashMap<Int, Long>()
        val stack = ArrayDeque(kids[root] ?: emptyList())
        while (stack.isNotEmpty()) {
            val pid = stack.removeLast()
            if (pid == root || result.containsKey(pid)) continue
            result[pid] = all[pid] ?: continue
            kids[pid]?.let { stack.addAll(it) }
        }
        return result
    }

    /**
     * Scan process environments for an exact [entry] and return pid→startTicks.
     * Best-effort: /proc/<pid>/environ is only readable for processes we can access.
     */
    fun findByEnv(entry: String): Map<Int, Long> {
        val needle = entry.toByteArray()
        val selfPid = android.os.Process.myPid()
        val out = HashMap<Int, Long>()
        File("/proc").listFiles()?.forEach { f ->
            val pid = f.name.toIntOrNull() ?: return@forEach
            if (pid == selfPid) return@forEach // skip our own process
            val blob = runCatching { File(f, "environ").readBytes() }.getOrNull() ?: return@forEach
            if (hasEntry(blob, needle)) stat(pid)?.let { out[pid] = it.second }
        }
        return out
    }

    // environ is NUL-separated entries; match an exact whole entry (boundary-safe).
    private fun hasEntry(env: ByteArray, needle: ByteArray): Boolean {
        var i = 0
        while (i < env.size) {
            var j = i
            while (j < env.size && env[j] != 0.toByte()) j++
            if (j - i == needle.size) {
                var eq = true
                for (k in needle.indices) if (env[i + k] != needle[k]) { eq = false; break }
                if (eq) return true
            }
            i = j + 1
        }
        return false
    }

    private fun alive(pids: Map<Int, Long>): Map<Int, Long> =
        pids.filter { (pid, start) -> stat(pid)?.second == start }

    private fun signal(pids: Collection<Int>, sig: Int) {
        for (pid in pids) runCatching { android.os.Process.sendSignal(pid, sig) }
    }

    /**
     * SIGTERM the given pids, wait up to [graceMs] for them to exit,
     * then SIGKILL those still alive with the same start-time ticks.
     */
    fun terminate(pids: Map<Int, Long>, graceMs: Long = 3000) {
        if (pids.isEmpty()) return
        signal(pids.keys, SIGTERM)
        val deadline = System.currentTimeMillis() + graceMs
        while (alive(pids).isNotEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        signal(alive(pids).keys, SIGKILL)
    }

    /**
     * Gracefully stop [p] and its whole subtree: SIGTERM descendants, grace, then SIGKILL.
     * The pid is resolved reflectively; if resolution fails we fall back to
     * destroy()/destroyForcibly().
     */
    fun killTree(p: Process, graceMs: Long = 4000) {
        val pid = pidOf(p)
        if (pid == null) {
            p.destroy()
            if (!p.waitFor(graceMs, TimeUnit.MILLISECONDS)) p.destroyForcibly()
            return
        }
        val subtree = descendants(pid)
        signal(subtree.keys, SIGTERM)
        p.destroy()
        if (!p.waitFor(graceMs, TimeUnit.MILLISECONDS)) {
            signal((subtree + descendants(pid)).let { alive(it).keys }, SIGKILL)
            p.destroyForcibly()
            p.waitFor(2, TimeUnit.SECONDS)
        }
        // Kill any member of the original subtree that is still alive.
        signal(alive(subtree).keys, SIGKILL)
    }

    fun pidOf(p: Process): Int? = runCatching {
        val m = p.javaClass.getMethod("pid")
        (m.invoke(p) as Long).toInt()
    }.getOrElse {
        // fall back to private field in common impls
        var c: Class<*>? = p.javaClass
        while (c != null) {
            runCatching {
                val f = c!!.getDeclaredField("pid")
                f.isAccessible = true
                return f.getInt(p)
            }
            c = c.superclass
        }
        null
    }

    /**
     * Total RSS for the process TREE rooted at each of [roots],
     * following parent→child links from /proc/<pid>/stat ppid (not just direct children).
     */
    fun rssOfTrees(roots: Collection<Int>): Map<Int, Long> {
        if (roots.isEmpty()) return emptyMap()
        val ppidOf = HashMap<Int, Int>()
        val rssOf = HashMap<Int, Long>()
        File("/proc").listFiles()?.forEach { f ->
            val pid = f.name.toIntOrNull() ?: return@forEach
            runCatching {
                val fields = File(f, "stat").readText().substringAfterLast(')').trim().split(' ')
                ppidOf[pid] = fields[1].toInt()
                File(f, "status").useLines { lines ->
                    lines.firstOrNull { it.startsWith("VmRSS:") }
                        ?.removePrefix("VmRSS:")?.trim()?.substringBefore(' ')?.toLongOrNull()
                }?.let { rssOf[pid] = it }
            }
        }
        val children = HashMap<Int, MutableList<Int>>()
        for ((pid, ppid) in ppidOf) children.getOrPut(ppid) { mutableListOf() }.add(pid)

        val out = LinkedHashMap<Int, Long>(roots.size)
        for (root in roots) {
            val stack = ArrayDeque(listOf(root))
            val seen = HashSet<Int>()
            var sum = 0L
            while (stack.isNotEmpty()) {
                val pid = stack.removeLast()
                if (!seen.add(pid)) continue
                sum += rssOf[pid] ?: 0L
                children[pid]?.let { stack.addAll(it) }
            }
            out[root] = sum
        }
        return out
    }
}
