/*
 * Checks what starting the app does. Its two notification channels exist, and a legacy SFTP
 * password moves from the old preferences file into the SFTP account. The watchdog's job runs on
 * an app scope that keeps accepting work after one launch fails.
 */
package id.garrevan.app

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import dagger.hilt.android.EntryPointAccessors
import id.garrevan.app.core.service.ServiceEntryPoint
import id.garrevan.app.core.service.Watchdog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startRegistersChannelsAndMovesTheLegacySftpPassword() {
        val app = app()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(GarreVanApp.CHANNEL_SERVER))
        assertNotNull(nm.getNotificationChannel(GarreVanApp.CHANNEL_ALERTS))

        val legacy = app.getSharedPreferences("garrevan", Context.MODE_PRIVATE)
        legacy.edit().putString("sftp_password", "lama-123").commit()
        // Runs onCreate again by hand, because the app was already created before the legacy
        // password was written.
        app.onCreate()

        assertEquals("lama-123", app.sftpAccount.password.value)
        assertFalse(legacy.contains("sftp_password"))
    }

    @Test
    fun watchdogIsScheduledOnTheAppScopeWhichSurvivesAFailedLaunch() {
        app()
        // Reads Watchdog's private job field by reflection to see that it was started.
        val job = Watchdog::class.java.getDeclaredField("job").apply { isAccessible = true }.get(Watchdog) as Job
        assertTrue(job.isActive)

        val scope = EntryPointAccessors.fromApplication(app(), ServiceEntryPoint::class.java).scope()
        // A throwing child must not cancel the scope: the second launch still runs and the scope
        // stays active.
        scope.launch { error("one loop fails") }
        var ran = false
        scope.launch { ran = true }
        await("second launch ran") { ran }
        assertTrue(scope.isActive)
    }
}
