/*
 * Starts a named tunnel from a base64-encoded JSON token and checks that it reaches CONNECTED with
 * a single route. Then it checks that a token which isn't valid base64 JSON ends in an error.
 * Every tunnel is stopped after each test.
 */
package id.garrevan.app.core.tunnel

import id.garrevan.app.await
import id.garrevan.app.controller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TunnelManagerTest {

    @After
    fun stop() = controller().tunnel.stopAll()

    @Test
    fun namedTunnelTakesItsRoutesAndFlagsAMalformedToken() {
        val tunnel = controller().tunnel
        val token = Base64.getEncoder().encodeToString("""{"a":"akun","t":"kebun","s":"rahasia"}""".toByteArray())
        tunnel.startNamed(token)
        await("routes") { tunnel.state.value.named?.routes?.isNotEmpty() == true }
        // The expected host begins with the token's t value, and the route points at the local web
        // port 8080.
        assertEquals(listOf(TunnelRoute("kebun.tunnel.test", "http://localhost:8080")), tunnel.state.value.named!!.routes)
        assertEquals(TunnelPhase.CONNECTED, tunnel.state.value.named!!.phase)

        tunnel.stopNamed()
        // The named tunnel is stopped before this start, so the error seen belongs to the
        // malformed token.
        tunnel.startNamed("eyJ-bukan-token")
        await("token refused") { tunnel.state.value.named?.error != null }
    }
}
