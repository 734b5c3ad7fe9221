package id.garrevan.app.core.update

import dagger.hilt.android.EntryPointAccessors
import id.garrevan.app.app
import id.garrevan.app.await
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    @After
    fun clear() { System.clearProperty("garrevan.update.url") }

    @Test
    fun unreachableUrlEndsInError() {
        System.setProperty("garrevan.update.url", "http://127.0.0.1:1/update.json")
        val update = EntryPointAccessors.fromApplication(app(), UpdateEntryPoint::class.java).update()
        update.checkNow()
        await("error") { update.state.value.phase == UpdatePhase.ERROR }
        assertTrue(update.state.value.message!!.startsWith("Gagal memeriksa pembaruan"))
        assertFalse(update.state.value.promptVisible)
    }
}
