/*
 * Runs the Alpine guest end to end. It installs from the local mirror stub, adds Node through apk,
 * and runs the flask template under proot. It then checks that stopping the project leaves none of
 * its child processes running.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.await
import id.garrevan.app.controller
import id.garrevan.app.installLinux
import id.garrevan.app.logTexts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.alpine.AlpineMirror
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LinuxManagerTest {

    @Test
    fun installFromTheMirrorEndsInstalledAndProotRuns() {
        installLinux()
        val linux = controller().linux
        assertEquals(AlpineMirror.VERSION, linux.state.value.release)
        // The JVM reports 64-bit x86 as amd64, while the log line is expected to say x86_64.
        val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
        assertTrue(logTexts().contains("Uji proot berhasil: ${AlpineMirror.VERSION} · $arch"))
    }

    @Test
    fun installedPackageShowsItsVersion() {
        installLinux()
        val linux = controller().linux
        assertEquals(null, linux.state.value.node)
        linux.installPackage(LinuxPackage.NODE)
        // Requested twice; the check below expects only one apk update line in the log.
        linux.installPackage(LinuxPackage.NODE)
        await("node installed", 60_000) { linux.state.value.busy == null && linux.state.value.node != null }
        assertEquals(1, logTexts().count { it.startsWith("$ apk update") })
        val hostNode = ProcessBuilder("node", "-v").start().inputStream.bufferedReader().readText().trim()
        // The guest is expected to report the same Node version as the host's node, minus the
        // leading v.
        assertEquals(hostNode.removePrefix("v"), linux.state.value.node)
    }

    @Test
    fun pythonTemplateProjectRunsUnderProotAndItsStopEndsItsProcessTree() = runBlocking {
        installLinux()
        val c = controller()
        val p = c.projects.create(ProjectTemplates.byId("flask")!!, "Flask")
        c.runner.start(p)
        // The descendant processes are read while the project still runs, and the finally stops it
        // even when a wait or an assertion fails.
        val children = try {
            var body = ""
            await("port ${p.port} answers", 120_000) {
                body = runCatching { URL("http://127.0.0.1:${p.port}/").readText() }.getOrDefault("")
                body.isNotEmpty()
            }
            assertTrue(body.contains("\"app\":\"flask-app\""))
            assertEquals(RunStatus.RUNNING, c.runner.process(p).info.value.status)
            await("RAM known") { (c.runner.ramKb.value[p.id] ?: 0) > 0 }
            ProcStats.descendants(c.runner.process(p).pid!!)
        } finally {
            c.runner.stop(p)
        }
        assertTrue(children.isNotEmpty())
        // Every descendant pid seen before the stop must now be gone. runs reads the state letter
        // after the last ") " in /proc/<pid>/stat, because the command name in parentheses may
        // itself contain ") ". A zombie (Z) or dead (X) state, or a missing file, counts as not
        // running.
        assertEquals(emptyList<Int>(), children.keys.filter(::runs))
    }

    /** Whether [pid] still runs: listed in /proc and neither a zombie nor dead. */
    private fun runs(pid: Int) =
        runCatching { File("/proc/$pid/stat").readText().substringAfterLast(") ")[0] !in "ZX" }.getOrDefault(false)
}
