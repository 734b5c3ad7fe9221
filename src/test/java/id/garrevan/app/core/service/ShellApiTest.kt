/*
 * Checks the shell helper routes under /api/shell on the running web server. The pm2 routes answer
 * only when the X-Saku-Token header matches the stored shell token, and authorized also takes the
 * caller's address into account.
 */
package id.garrevan.app.core.service

import id.garrevan.app.app
import id.garrevan.app.controller
import id.garrevan.app.startServer
import id.garrevan.app.core.data.SecretStore
import id.garrevan.app.core.linux.ProjectTemplates
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShellApiTest {

    @After
    fun stop() = controller().onServiceStopped(byUser = true)

    @Test
    fun pm2HelpersReachProjectsOnlyWithTheToken() {
        val c = controller()
        // The project is created before the server starts, so pm2/list includes it.
        runBlocking { c.projects.create(ProjectTemplates.byId("static")!!, "Situs") }
        startServer()
        val token = ShellToken(SecretStore(app())).value

        fun get(path: String, tok: String): Pair<Int, String> {
            val conn = URL("http://127.0.0.1:${c.web.port}/api/shell/$path").openConnection() as HttpURLConnection
            conn.setRequestProperty("X-Saku-Token", tok)
            val code = conn.responseCode
            // For codes of 400 and above, HttpURLConnection.getInputStream throws, so the body is
            // read from errorStream instead.
            return code to (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        }
        assertEquals(403, get("pm2/list", "salah").first)
        assertTrue(get("pm2/list", token).second.contains("Situs"))
        // The log path is relative and uses the project's slug situs.
        assertEquals(200 to "situs/shared/logs/app.log\n", get("pm2/logpath/situs", token))
        assertEquals(404, get("pm2/describe/nope", token).first)
        assertFalse(ShellApi(c, ShellToken(SecretStore(app()))).authorized("192.168.1.5", token))
    }
}
