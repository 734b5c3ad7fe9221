/*
 * Covers UpdateManager through the instance from its Hilt entry point. An unreachable manifest
 * ends in ERROR with no prompt. A background check reports a newer version by notification instead
 * of the prompt. A foreground check shows the prompt, waits for install permission, then saves the
 * download to the cache. The expected version and bytes come from UpdateServer, which serves a
 * file whose size and sha256 match its manifest.
 */
package id.garrevan.app.core.update

import android.app.NotificationManager
import dagger.hilt.android.EntryPointAccessors
import id.garrevan.app.MainActivity
import id.garrevan.app.app
import id.garrevan.app.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    private fun update() = EntryPointAccessors.fromApplication(app(), UpdateEntryPoint::class.java).update()

    @Test
    fun unreachableUrlEndsInError() {
        val update = update()
        // Port 1 on loopback refuses connections, so the check fails.
        System.setProperty("garrevan.update.url", "http://127.0.0.1:1/update.json")
        update.checkNow()
        await("error") { update.state.value.phase == UpdatePhase.ERROR }
        assertTrue(update.state.value.message!!.startsWith("Gagal memeriksa pembaruan"))
        // An error never opens the update prompt.
        assertFalse(update.state.value.promptVisible)
    }

    @Test
    fun backgroundCheckTellsOfANewerVersionByAnAlertInsteadOfThePrompt() {
        val update = update()
        // The test expects a check to be due in a fresh app.
        update.checkInBackgroundIfDue()
        await("update found") { update.state.value.phase == UpdatePhase.AVAILABLE }
        assertFalse(update.state.value.promptVisible)
        val alert = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(alert.contentIntent).savedIntent.getBooleanExtra(MainActivity.EXTRA_SHOW_UPDATE, false))
    }

    @Test
    fun newerVersionIsFoundAndItsDownloadPassesTheChecksum() {
        val update = update()
        update.checkNow()
        await("update found") { update.state.value.phase == UpdatePhase.AVAILABLE }
        assertEquals(UpdateServer.VERSION_CODE, update.state.value.info!!.versionCode)
        assertTrue(update.state.value.promptVisible)

        update.start()
        // Without permission to install packages, start halts at NEED_PERMISSION. Granting the
        // permission in the shadow package manager and then calling onResume lets the download go
        // on.
        assertEquals(UpdatePhase.NEED_PERMISSION, update.state.value.phase)
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        update.onResume()
        await("handed to the installer") { update.state.value.phase == UpdatePhase.INSTALLING }
        // The saved apk equals the served bytes, and the phase reached INSTALLING, which is the
        // state after the size and checksum checks.
        assertTrue(File(app().cacheDir, "update.apk").readBytes().contentEquals(UpdateServer.file))
    }
}
