/*
 * Launches MainActivity with no licence, types a malformed key into the text field and presses the
 * activate button. The format message must appear within five seconds.
 */
package id.garrevan.app.feature.license

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import id.garrevan.app.MainActivity
import id.garrevan.app.app
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutALicenceAMalformedKeyGetsTheFormatMessage() {
        // app() is called first for its setup, and its result is unused.
        app()
        ActivityScenario.launch(MainActivity::class.java)
        // onNode requires exactly one match, so the screen must have a single node that accepts
        // text input.
        compose.onNode(hasSetTextAction()).performTextInput("lic-1234")
        compose.onNodeWithText("Aktifkan").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Format lisensi belum benar", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
