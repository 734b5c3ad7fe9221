/*
 * Exercises LicenseManager.activate with three inputs: a key with the wrong shape, a well-formed
 * key sent to an address that cannot be reached, and a well-formed key that the local licence stub
 * rejects.
 */
package id.garrevan.app.core.license

import id.garrevan.app.controller
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {

    @Test
    fun malformedKeyIsRejectedBeforeAnyCall() = runBlocking {
        val license = controller().license
        val r = license.activate("LIC-ABCD-1234")
        assertTrue(r is ActivateResult.Rejected)
        assertTrue((r as ActivateResult.Rejected).message.startsWith("Format lisensi belum benar"))
        // A format rejection leaves the phase at NEED_KEY.
        assertEquals(LicensePhase.NEED_KEY, license.state.value.phase)
    }

    @Test
    fun unreachableServerFailsAndKeepsTheGateClosed() = runBlocking {
        val license = controller().license
        System.setProperty("garrevan.license.url", "http://127.0.0.1:1/api/v1/validate")
        // Lowercase and space-separated, yet expected to pass the format check, since the result
        // is Failed rather than Rejected.
        val r = license.activate("lic abcd efgh ijkl mnop qrst uvwx yz12")
        assertTrue(r is ActivateResult.Failed)
        assertFalse(license.serverAllowed)
    }

    @Test
    fun wellFormedKeyIsRejectedWithTheServersMessage() = runBlocking {
        val license = controller().license
        val r = license.activate("LIC-ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ12")
        // The expected message is the one messageFor gives for the invalid code.
        assertEquals(ActivateResult.Rejected(LicenseManager.messageFor("invalid")), r)
        assertFalse(license.serverAllowed)
    }
}
