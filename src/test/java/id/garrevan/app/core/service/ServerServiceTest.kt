/*
 * Checks how ServerService and the controller handle starts and destroys under Robolectric. A
 * start without an allowed licence makes the service stop itself and leaves every part stopped. A
 * destroy after a user STOP leaves wasRunning false and posts no alert. A destroy without STOP
 * stops the controller, keeps wasRunning true and posts one alert. Notifications are read from the
 * shadow NotificationManager.
 */
package id.garrevan.app.core.service

import android.app.NotificationManager
import android.content.Intent
import id.garrevan.app.GarreVanApp
import id.garrevan.app.MainActivity
import id.garrevan.app.app
import id.garrevan.app.controller
import id.garrevan.app.startServer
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

    private fun alerts() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun startWithoutAnAllowedLicenceStopsTheServiceAndLeavesThePartsStopped() {
        val c = controller()
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(ServerService::class.java, Intent(app(), ServerService::class.java))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(c.running.value || ServerService.isRunning())
        assertFalse(c.web.isRunning || c.sftp.isRunning)
    }

    @Test
    fun androidClosingTheServicePostsTheAlertThatStartsTheServerAgain() {
        val c = startServer()
        val byUser = Robolectric.buildService(ServerService::class.java).create()
        // The STOP action marks the stop as the user's, so wasRunning is cleared and no alert is
        // posted.
        byUser.get().onStartCommand(Intent(app(), ServerService::class.java).setAction("id.garrevan.app.STOP"), 0, 1)
        byUser.destroy()
        assertFalse(c.settings.current.wasRunning)
        assertEquals(0, alerts().size)

        startServer()
        // A destroy with no STOP stands for Android closing the service. The controller stops, but
        // wasRunning stays true, and one alert on the alerts channel carries an intent with
        // EXTRA_START_SERVER set.
        Robolectric.buildService(ServerService::class.java).create().destroy()
        assertFalse(c.running.value)
        assertTrue(c.settings.current.wasRunning)
        val alert = alerts().single()
        assertEquals(GarreVanApp.CHANNEL_ALERTS, alert.channelId)
        assertTrue(shadowOf(alert.contentIntent).savedIntent.getBooleanExtra(MainActivity.EXTRA_START_SERVER, false))
    }
}
