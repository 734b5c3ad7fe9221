package id.garrevan.app.core.service

import android.content.Intent
import id.garrevan.app.GarreVanApp
import id.garrevan.app.app
import id.garrevan.app.await
import id.garrevan.app.controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerServiceTest {

    @Test
    fun serviceRunsTheServerInTheForegroundUntilStopped() {
        val c = controller()
        val service = Robolectric.buildService(ServerService::class.java, Intent(app(), ServerService::class.java))
            .create().startCommand(0, 1).get()
        assertTrue(c.running.value && ServerService.isRunning())
        await("server up") { c.tunnel.state.value.quick.keys == c.settings.current.tunnelPorts && c.sftp.isRunning && c.web.isRunning }
        assertEquals(GarreVanApp.CHANNEL_SERVER, shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(c.settings.current.wasRunning)

        service.onStartCommand(Intent(app(), ServerService::class.java).setAction("id.garrevan.app.STOP"), 0, 2)
        assertFalse(c.running.value || ServerService.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(c.settings.current.wasRunning)
    }
}
