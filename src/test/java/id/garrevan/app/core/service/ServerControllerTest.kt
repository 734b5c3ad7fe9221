/*
 * Drives the server controller end to end: the web status endpoint and SFTP password check of a
 * started server, refusal to start without a licence, the cap on public ports, the quick tunnel's
 * address, and a stop that comes right after a start. The @After hook stops the service as if by
 * the user after each test, so servers started by one test are down before the next.
 */
package id.garrevan.app.core.service

import id.garrevan.app.await
import id.garrevan.app.app
import id.garrevan.app.controller
import id.garrevan.app.startServer
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.tunnel.TunnelPhase
import org.apache.sshd.client.SshClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServerControllerTest {

    @After
    fun stop() = controller().onServiceStopped(byUser = true)

    @Test
    fun startedServerAnswersStatusAndChecksTheSftpPassword() {
        val c = startServer()

        // The status JSON must report zero running projects, the same RAM total the controller
        // shows for the device, and a non-negative uptime.
        val status = JSONObject(URL("http://127.0.0.1:${c.web.port}/api/status").readText())
        assertEquals(0, status.getInt("projectsRunning"))
        assertEquals(c.device.value.ramTotalMb, status.getLong("ramTotalMb"))
        assertTrue(status.getLong("uptimeSec") >= 0)

        // Each login uses a fresh SSH client and stops it in finally. Success needs auth to verify
        // within 5 seconds and the session to report authenticated, so a wrong password returns
        // false instead of throwing.
        fun login(password: String): Boolean = SshClient.setUpDefaultClient().run {
            start()
            try {
                connect(c.sftpAccount.user, "127.0.0.1", c.sftp.port).verify(5_000).session.use { s ->
                    s.addPasswordIdentity(password)
                    runCatching { s.auth().verify(5_000) }.isSuccess && s.isAuthenticated
                }
            } finally { stop() }
        }
        assertTrue(login(c.sftpAccount.password.value))
        assertFalse(login("salah"))
    }

    @Test
    fun startIsRefusedWithoutALicence() {
        val c = controller()
        c.requestStart()
        // The shadow application records no started service, and running stays false, so
        // requestStart is refused before any service is launched.
        assertNull(shadowOf(app()).nextStartedService)
        assertFalse(c.running.value)
    }

    @Test
    fun atMostFourPortsArePublic() {
        val c = controller()
        for (port in listOf(3000, 3001, 3002)) {
            c.setPublic(port, true)
            await("port $port public") { port in c.settings.current.tunnelPorts }
        }
        c.setPublic(3003, true)
        // A refused request changes nothing that could be awaited, so a fixed pause gives any late
        // write time to land before the set is compared.
        Thread.sleep(200)
        assertEquals(setOf(8080, 3000, 3001, 3002), c.settings.current.tunnelPorts)
        // Closing a port still works while at the cap.
        c.setPublic(8080, false)
        await("port 8080 closed") { 8080 !in c.settings.current.tunnelPorts }
    }

    @Test
    fun quickTunnelAddressReachesTheState() {
        val c = startServer()
        // The test waits for the 8080 quick tunnel to reach CONNECTED, then checks that its
        // address is an https trycloudflare.com host carrying the port number.
        await("tunnel connected") { c.tunnel.state.value.quick[8080]?.phase == TunnelPhase.CONNECTED }
        val url = c.tunnel.state.value.quick.getValue(8080).url!!
        assertTrue(url, Regex("https://quick-8080-\\d+\\.trycloudflare\\.com").matches(url))

        // The tunnel's exit after its stop does not bring the port back.
        c.setPublic(8080, false)
        await("tunnel removed") { 8080 !in c.tunnel.state.value.quick }
        // The one-second pause gives a late exit of the stopped tunnel time to re-add the entry
        // before the map is checked.
        Thread.sleep(1_000)
        assertEquals(emptyMap<Int, Any>(), c.tunnel.state.value.quick)
    }

    @Test
    fun stopRightAfterStartLeavesEveryPartDown() {
        val c = controller()
        // The stop follows the start with no wait. The 2 second sleep lets anything still starting
        // settle, then both statuses, both servers and the tunnel count must all show stopped.
        c.onServiceStarted()
        c.onServiceStopped(byUser = true)
        Thread.sleep(2_000)
        assertEquals(listOf(RunStatus.STOPPED, RunStatus.STOPPED), listOf(c.webStatus.value, c.sftpStatus.value))
        assertFalse(c.web.isRunning || c.sftp.isRunning)
        assertEquals(0, c.tunnel.runningCount)
    }
}
