/*
 * Checks that values in the old garrevan preferences file show up in the settings. It also checks
 * that an explicitly stored empty port set replaces the legacy tunnel port.
 */
package id.garrevan.app.core.data

import android.content.Context
import id.garrevan.app.app
import id.garrevan.app.await
import id.garrevan.app.controller
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    @Test
    fun legacyPrefsCarryOverUntilAPortSetIsStored() {
        app().getSharedPreferences("garrevan", Context.MODE_PRIVATE).edit()
            .putInt("tunnel_port", 3000).putString("theme", "DARK").putString("ssh_shell", "x").commit()
        val settings = controller().settings
        assertEquals(setOf(3000), settings.current.tunnelPorts)
        assertEquals(ThemeMode.DARK, settings.current.theme)
        // The stored ssh_shell string, here x, is expected to read as true.
        assertEquals(true, settings.current.sshShell)

        settings.setTunnelPorts(emptySet())
        // Polled rather than asserted at once, as the store may apply the change later.
        await("empty set stored") { settings.current.tunnelPorts.isEmpty() }
    }
}
